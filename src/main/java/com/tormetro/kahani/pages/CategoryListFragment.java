/*
 * Shows a paged list of stories for one category or filter, both taken from the fragment
 * arguments. onActivityCreated loads bookmarked rows from the local database into a map keyed by
 * id. It then builds the row adapter over the shared stories list and posts the first request with
 * start 0 and limit 10. Each onSuccess parses a page against that bookmark map, appends it,
 * advances offset by the page size and sets hasMore, and the load-more callback reuses the same
 * params map with the new start. Errors come back through onError, which also ends the list's
 * loading state.
 */
package com.tormetro.kahani.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tormetro.kahani.R;
import com.tormetro.kahani.data.StoryDbHelper;
import com.tormetro.kahani.data.network.ApiClient;
import com.tormetro.kahani.data.network.NetworkCallback;
import com.tormetro.kahani.data.prefs.AppPreferences;
import com.tormetro.kahani.loadmore.LoadMoreListView;
import com.tormetro.kahani.model.Story;
import com.tormetro.kahani.other.Analytics;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryListFragment extends Fragment implements NetworkCallback{

	LoadMoreListView listView;
	TextView statusText;
	List<Story> stories = new ArrayList<>();
	BaseAdapter adapter;
	ProgressBar progressBar;
	LinearLayout statusLayout;
	ApiClient loader;
	StoryDbHelper database;
	AppPreferences prefs;
	/**
	 * Number of stories already received, sent as the start parameter and grown by each page's
	 * size in onSuccess; for example 0, then 10 after one full page.
	 */
	int offset = 0;
	/**
	 * Set from the size of the last page; while it is false, load-more only shows a toast and
	 * sends nothing.
	 */
	boolean hasMore = false;
	/**
	 * Maps a story id to its database row for every story whose bookmark column is 1; it is passed
	 * to the parser so list items can carry their saved state.
	 */
	HashMap<String, JSONObject> bookmarked;
	String category = "0", filter = "0";
	/**
	 * Built once in onActivityCreated and changed in place for every later page.
	 */
	HashMap<String, String> params;

	public CategoryListFragment(){}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_categorylist, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		statusText=(TextView)view.findViewById(R.id.tv_status);
		progressBar = (ProgressBar)view.findViewById(R.id.prgbar);
		statusLayout = (LinearLayout)view.findViewById(R.id.ll_status);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		prefs = new AppPreferences(getActivity());

		database = new StoryDbHelper(getActivity());
		bookmarked = new HashMap<>();

		// Every story row with bookmark equal to 1; the loop keys each row by its id string, so a
		// repeated id keeps the last row.
		JSONArray bookmarkList = database.
				queryWhere("story", "bookmark", "1");
		if(bookmarkList.length() > 0){
			for(int i = 0; i  < bookmarkList.length(); i++){
				bookmarked.put(bookmarkList.optJSONObject(i).optString("id"), bookmarkList.optJSONObject(i));
			}
		}

		Analytics.logDebug("CategoryListFragment, bbookmarkedmapsize = " + bookmarked.size() + " bookmarkList size = " + bookmarkList.length());

		// getArguments must be non-null here, and either key may be absent, which gives null;
		// category is sent only when present, while filter is always put.
		filter = getArguments().getString("filter");
		category = getArguments().getString("category");
		loader = new ApiClient(getActivity(), this);

		adapter = new ArrayAdapter<Story>(getActivity(), R.layout.row_storylist, stories){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// Rows are recycled, so a new row is inflated only when no old view is passed in,
				// and every field below is reset so nothing shows from the previous story.
				if(convertView==null)
					convertView=LayoutInflater.from(getActivity()).inflate(R.layout.row_storylist, null);

				Story story = stories.get(position);

				((TextView)convertView.findViewById(R.id.tv_title)).setText(story.title);
				TextView tvText=(TextView)convertView.findViewById(R.id.tv_date);
				((TextView)convertView.findViewById(R.id.tv_views)).setText(Analytics.formatCount(story.viewsCount));
				((TextView)convertView.findViewById(R.id.tv_comments)).setText(Analytics.formatCount(story.commentsCount));
				tvText.setText(Analytics.formatDate(story.publishedDate));
				ImageView ivNew = (ImageView)convertView.findViewById(R.id.iv_new);
				// The new marker shows only for recent stories that are not bookmarked, and
				// bookmarked ones show the save icon instead.
				if(Analytics.isRecent(story.publishedDate) && !story.bookmarked)
					ivNew.setVisibility(View.VISIBLE);
				else
					ivNew.setVisibility(View.GONE);

				convertView.findViewById(R.id.iv_save).setVisibility(story.bookmarked ? View.VISIBLE : View.GONE);
				return convertView;
			}
		};

		listView = (LoadMoreListView)getView().findViewById(R.id.lv_storyylist);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Positions at or past the list size hold no story and are ignored.
				if(position >= stories.size())
					return;

				Story story = stories.get(position);
				// Opening a story marks it bookmarked in memory, which hides its new marker and
				// shows the save icon when the list redraws on resume.
				story.bookmarked = true;

				Bundle data = new Bundle();
				data.putString("id", story.id);
				Fragment fragment = new StoryDescriptionFragment();
				fragment.setArguments(data);

				// The cast assumes the host is StoryActivity; any failure while opening the detail
				// is logged, and the click is still tracked.
				try {
					((StoryActivity)getActivity()).showFragment(fragment, story.title, true);
				} catch (Exception e){
					e.printStackTrace();
				}

				Analytics.trackEvent("Story", "View", story.title);
			}
		});

		listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {

				// Only start changes between pages, and the other parameters stay as built for the
				// first request.
				if(hasMore ) {
					params.put("start", "" + offset);
					loader.postRequest("category", params);
				}
				else
					showToast(getString(R.string.no_data));
			}
		});

		((StoryActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
		((StoryActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		params = new HashMap<>();
		params.put("action", "get_kathas");
		params.put("start", "" + offset);
		params.put("limit", "10");
		if(category != null)
			params.put("category", category);
		params.put("filter", filter);
		loader.postRequest("category", params);
		// The adapter is still empty here, so the status area shows until the first page arrives.
		statusLayout.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
	}

	protected void showToast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.action_overflow).setVisible(false);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSuccess(String result, String tag) {
		try {

			JSONArray jsonArray = new JSONArray(result);
			// Malformed JSON throws here, and the catch turns it into onError with code 0, which
			// sets the error status text.
			List<Story> res = Story.parseStoriesWithCache(jsonArray, bookmarked);
			// A full page of ten means more stories may be available
			hasMore = res.size() > 9;
			stories.addAll(res);
			adapter.notifyDataSetChanged();
			// The status area hides only on the first page that has data; any later page, or an
			// empty first page, sets the status text to the no data message.
			if(offset == 0 && adapter.getCount() > 0)
				statusLayout.setVisibility(View.GONE);
			else
				statusText.setText(R.string.no_data);
			offset+=res.size();
			listView.finishLoading();
		} catch (Exception e){
			e.printStackTrace();
			onError(0, "Data error");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows so that bookmark flags set when a story was opened show after
		// returning.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onError(int code, String error) {
		listView.finishLoading();
		try {
			// Code 201 shows the message as a toast; every other code, including 0 from parse
			// failures, puts the generic error text in the status area.
			if(code == HttpURLConnection.HTTP_CREATED)
				showToast(error);
			else
				statusText.setText(R.string.error_loading_data);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

}
