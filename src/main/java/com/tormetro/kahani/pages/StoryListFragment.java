/*
 * Shows a home screen as a RecyclerView of mixed tiles built from a config JSON string. On
 * creation it first restores the last cached config from AppPreferences so the list can render at
 * once, then requests a fresh config when the device is online. onSuccess caches the new response,
 * swaps the tiles in place and passes the raw string to the host activity through the listener.
 * StoryAdapter maps each tile's type to a row layout, and the bind helpers turn tile values into
 * story lists, category grids, ads or buttons whose clicks open other fragments through
 * StoryActivity.showFragment. The tiles list is the state shared between the network callback and
 * the adapter.
 */
package com.tormetro.kahani.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.tormetro.kahani.R;
import com.tormetro.kahani.ResultCallback;
import com.tormetro.kahani.data.StoryDbHelper;
import com.tormetro.kahani.data.network.ApiClient;
import com.tormetro.kahani.data.network.NetworkCallback;
import com.tormetro.kahani.data.network.NetworkUtils;
import com.tormetro.kahani.data.prefs.AppPreferences;
import com.tormetro.kahani.model.HomeTile;
import com.tormetro.kahani.model.Story;
import com.tormetro.kahani.other.Analytics;
import com.tormetro.kahani.other.WrapContentGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryListFragment extends Fragment implements NetworkCallback{
    /**
     * Set only when the fragment is attached to a StoryActivity; it receives every raw config
     * string this fragment loads, whether from cache or from the network.
     */
    ResultCallback listener;
    ApiClient apiClient;
    RecyclerView recyclerView;
    StoryAdapter adapter;
    /**
     * Backs StoryAdapter directly; it is created once and later cleared and refilled in place, so
     * the adapter never needs a new list reference.
     */
    List<HomeTile> tiles;
    AppPreferences preferences;
    /**
     * Queried once per story row in bindStoriesRow to decide whether the saved icon is shown.
     */
    StoryDbHelper favorites;
    LinearLayout statusLayout;
    TextView statusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_storylistnew, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast to ResultCallback relies on StoryActivity implementing that interface.
        if (context instanceof StoryActivity) listener = (ResultCallback)context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tiles = new ArrayList<>();
        apiClient = new ApiClient(getActivity(), this);
        preferences = new AppPreferences(getActivity());
        favorites = new StoryDbHelper(getActivity());
        setHasOptionsMenu(true);

        // A previous successful response is replayed here before any request, so the list and the
        // listener both get data even when offline.
        if (preferences.contains("homedata")){
            String result = preferences.getString("homedata");
            tiles.addAll(HomeTile.parseConfig(result));
            listener.onResult(result);
        }
        recyclerView = (RecyclerView)getView().findViewById(R.id.rv_stories);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new StoryAdapter();
        recyclerView.setAdapter(adapter);

        ((StoryActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((StoryActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // The same "config" value is used as the request action and as the action name that
        // onSuccess checks.
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "config");

        statusLayout = (LinearLayout)getView().findViewById(R.id.ll_status);
        statusText = (TextView)getView().findViewById(R.id.tv_status);

        // The status panel is visible only when there are no tiles, that is when nothing was
        // cached; its text then says either loading or no internet.
        statusLayout.setVisibility(adapter.getItemCount()>0?View.GONE:View.VISIBLE);
        if (NetworkUtils.isConnected(getActivity())){
            apiClient.postRequest("config", params);
            statusText.setText(getString(R.string.loading_data));
        } else {
            statusText.setText(getString(R.string.no_internet));
        }
    }

    @Override
    public void onSuccess(String result, String action) {
        Analytics.logDebug("StoryFragment, result = "+result+" action = "+action);
        // Only the "config" action is handled; results for any other action are ignored.
        if (action.equals("config")){
            Analytics.logDebug("StroyListFragment , onSucess :: result = "+result);
            // The raw response is cached before parsing, so it replaces the stored copy even if it
            // yields no tiles.
            preferences.putString("homedata", result);
            List<HomeTile> list = HomeTile.parseConfig(result);
            // An empty parse keeps the tiles already on screen instead of blanking the list.
            if (list.size()>0){
                tiles.clear();
                tiles.addAll(list);
                adapter.notifyDataSetChanged();
            }
            // Example: with 5 cached tiles and a response that parses to 0, the list keeps 5 rows
            // and the panel hides; with no cache and 0 tiles, the panel stays and shows the
            // no-data text.
            if (adapter.getItemCount()>0){
                statusLayout.setVisibility(View.GONE);
            } else {
                statusText.setText(R.string.no_data);
            }
            listener.onResult(result);
        }
    }

    @Override
    public void onError(int what, String msg) {
        // Errors only toast and log; the status text keeps whatever it showed before, such as the
        // loading message.
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        Analytics.logError("StroyList, message = "+msg);
    }

    /**
     * Plain one-text row from the platform's simple_list_item_1 layout; onBindViewHolder does not
     * fill it.
     */
    class SimpleHolder extends RecyclerView.ViewHolder {
        public SimpleHolder(LayoutInflater inflater, ViewGroup parent){
            this(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        }
        public SimpleHolder(View view){super(view);}
    }
    /**
     * Row for "button" tiles; its text is the tile title and a click opens a category list.
     */
    class RecentButtonHolder extends RecyclerView.ViewHolder {
        TextView textView;
        public RecentButtonHolder(LayoutInflater inflater, ViewGroup parent){
            this(inflater.inflate(R.layout.row_recent_button, parent, false));
        }
        public RecentButtonHolder(View view){
            super(view);
            textView = (TextView)view.findViewById(R.id.text);
        }
    }
    /**
     * Row for "list" tiles; storyLayout receives one child view per story on every bind, and
     * viewAll is shown only when the tile has a URL.
     */
    class StoriesHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        LinearLayout storyLayout;
        View viewAll;
        public StoriesHolder(LayoutInflater inflater, ViewGroup parent) {
            this(inflater.inflate(R.layout.row_stories_container, parent, false));
        }
        public StoriesHolder(View view) {
            super(view);
            titleTextView = (TextView)view.findViewById(R.id.tv_story_title);
            storyLayout = (LinearLayout)view.findViewById(R.id.lv_story);
            viewAll = view.findViewById(R.id.view_all);
        }
    }
    /**
     * Row for "categories" tiles, holding a grid of category entries.
     */
    class MenuHolder extends RecyclerView.ViewHolder {
        WrapContentGridView gridView;
        public MenuHolder(LayoutInflater inflater, ViewGroup parent) {
            this(inflater.inflate(R.layout.row_menu, parent, false));
        }
        public MenuHolder(View view) {
            super(view);
            gridView = (WrapContentGridView)view.findViewById(R.id.gv_menu);
        }
    }
    /**
     * Row for "ads" tiles; the WebView only displays the image, while clickArea is the view that
     * takes the click.
     */
    class AdHolder extends RecyclerView.ViewHolder {
        WebView webView;
        View clickArea;
        public AdHolder(LayoutInflater inflater, ViewGroup parent) {
            this(inflater.inflate(R.layout.row_ads, parent, false));
        }
        public AdHolder(View view) {
            super(view);
            webView = (WebView)view.findViewById(R.id.webView);
            clickArea = view.findViewById(R.id.view);
        }
    }
    /**
     * Row for the single "storyofday" tile.
     */
    class RandomHolder extends RecyclerView.ViewHolder {
        ImageView saveIcon;
        TextView titleText, viewsText, commentsText, dateText;
        public RandomHolder(LayoutInflater inflater, ViewGroup parent) {
            this(inflater.inflate(R.layout.row_random, parent, false));
        }
        public RandomHolder(View view) {
            super(view);
            saveIcon = (ImageView)view.findViewById(R.id.iv_save);
            titleText = (TextView)view.findViewById(R.id.tv_title);
            viewsText = (TextView)view.findViewById(R.id.tv_views);
            commentsText = (TextView)view.findViewById(R.id.tv_comments);
            dateText = (TextView)view.findViewById(R.id.tv_date);
        }
    }
    class StoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // A row's view type is the index of its type in this list
        List<String> sectionTypes = Arrays.asList("button", "storyofday", "categories", "list", "ads");
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // These case numbers must stay in step with the order of sectionTypes: 0 button, 1
            // storyofday, 2 categories, 3 list, 4 ads.
            switch (viewType) {
                case 0:
                    holder = new RecentButtonHolder(inflater, parent); break;
                case 1:
                    holder = new RandomHolder(inflater, parent); break;
                case 2:
                    holder = new MenuHolder(inflater, parent); break;
                case 3:
                    holder = new StoriesHolder(inflater, parent); break;
                case 4:
                    holder = new AdHolder(inflater, parent); break;
                default:
                    holder = new SimpleHolder(inflater, parent); break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Held final so the click listeners created below can use it.
            final HomeTile tile = tiles.get(position);
            if (holder instanceof StoriesHolder){
                bindStoriesRow((StoriesHolder) holder, tile);
            } else if (holder instanceof  MenuHolder){
                bindMenuRow((MenuHolder) holder, tile);
            } else if (holder instanceof RandomHolder){
                RandomHolder rHolder = (RandomHolder)holder;
                try {
                    // tile.values is cast to a JSONObject here; any failure in the cast or in
                    // building the Story is caught below, and the recycled row keeps its earlier
                    // content.
                    final Story story = new Story((JSONObject)tile.values);
                    rHolder.titleText.setText(story.title);
                    rHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // "SOD" is only the analytics category passed to openStory.
                            openStory(story, "SOD");
                        }
                    });
                    rHolder.dateText.setText(Analytics.formatDate(story.publishedDate));
                    rHolder.viewsText.setText(Analytics.formatCount(story.viewsCount));
                    rHolder.commentsText.setText(Analytics.formatCount(story.commentsCount));
                    // Here the saved icon comes from the story's own bookmarked flag, while story
                    // list rows query the favorites database.
                    rHolder.saveIcon.setVisibility(story.bookmarked? View.VISIBLE:View.GONE);
                } catch (Exception e){
                    e.printStackTrace();
                }

            } else if (holder instanceof AdHolder) {
                AdHolder aHolder = (AdHolder)holder;
                // tile.data is placed as the img source inside a small HTML page with the body
                // margin reset, and the image height is set to fill the row.
                aHolder.webView.loadDataWithBaseURL(null, "<style>body{margin:0;}</style><center><img src='"+tile.data+"' height='100%'/></center>", "text/html", "utf-8", null);
                // The row height is the tile height plus 16, so a tile height of 100 gives 116.
                Analytics.setHeight(aHolder.itemView, tile.height+16);

                aHolder.clickArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Any app that handles ACTION_VIEW for the tile URL receives the intent.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tile.url)));
                        Analytics.trackEvent("Ads", "Click", tile.title);
                    }
                });
            } else if (holder instanceof RecentButtonHolder) {
                RecentButtonHolder rHolder = (RecentButtonHolder)holder;
                rHolder.textView.setText(tile.title);
                rHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Connectivity is checked at click time, because the category list it
                        // opens needs the network.
                        if (NetworkUtils.isConnected(getActivity())){
                            Fragment fragment = new CategoryListFragment();
                            Bundle bundle = new Bundle();
                            // The URL's query parameters feed the bundle: for
                            // "...?category=7&filter=new" the bundle gets category "7" and filter
                            // "new", and a parameter that is absent is left out.
                            String category = Uri.parse(tile.url).getQueryParameter("category");
                            if (category!=null) bundle.putString("category", category);
                            category = Uri.parse(tile.url).getQueryParameter("filter");
                            if (category!=null) bundle.putString("filter", category);
                            bundle.putString("title", tile.title);
                            fragment.setArguments(bundle);
                            ((StoryActivity)getActivity()).showFragment(fragment, tile.title);
                            Analytics.trackEvent("Button", "Click", tile.title);
                        } else {
                            Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
        @Override
        public int getItemViewType(int position) {
            HomeTile tile = tiles.get(position);
            // An unknown or missing type falls back to 0, the button row: "ads" gives 4, while
            // "banner" gives 0.
            return sectionTypes.contains(tile.type)?sectionTypes.indexOf(tile.type):0;
        }
        @Override
        public int getItemCount() {
            return tiles.size();
        }
    }
    /**
     * Builds one CategoryItem per entry of the tile's JSON array and installs a new ArrayAdapter
     * on each bind, so a recycled grid never shows the previous tile's items.
     */
    private void bindMenuRow(final MenuHolder holder, final HomeTile tile){
        final List<CategoryItem> data = new ArrayList<>();
        try {
            JSONArray values = (JSONArray)tile.values;
            for(int i=0; i<values.length(); i++){
                // optJSONObject returns null for an entry that is not an object; the constructor
                // then throws, the catch below ends the bind, and the grid gets no new adapter.
                data.add(new CategoryItem(values.optJSONObject(i)));
            }
            // The layout id given to the ArrayAdapter is not what builds rows, since the getView
            // override inflates and fills each row itself.
            holder.gridView.setAdapter(new ArrayAdapter<CategoryItem>(getActivity(), R.layout.row_menu_item, data){
                @Override
                public View getView(final int i, View row, ViewGroup parent){
                    // A recycled row is reused, and only a new one is inflated.
                    if (row==null){
                        row = LayoutInflater.from(getActivity()).inflate(R.layout.row_menu_item, null);
                    }
                    // Picasso is asked to load only when the image URL is not empty.
                    if (!data.get(i).imageUrl.isEmpty()) Picasso.with(getActivity()).load(data.get(i).imageUrl).into((ImageView)row.findViewById(R.id.iv_thumbnail));
                    ((TextView)row.findViewById(R.id.tv_title)).setText(data.get(i).name);

                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Fragment fragment = new CategoryListFragment();
                            Bundle bundle = new Bundle();
                            // categoryId comes from the item's "id" key and becomes the category
                            // argument of the list it opens.
                            bundle.putString("category", data.get(i).categoryId);
                            bundle.putString("title", data.get(i).name);
                            fragment.setArguments(bundle);
                            ((StoryActivity)getActivity()).showFragment(fragment, data.get(i).name);
                        }
                    });
                    return row;
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * optString returns an empty string for a missing key, which the empty checks on imageUrl
     * depend on.
     */
    class CategoryItem {
        public String categoryId, name, imageUrl;
        public CategoryItem(JSONObject jsonObject){
            categoryId = jsonObject.optString("id");
            name = jsonObject.optString("name");
            imageUrl = jsonObject.optString("img");
        }
    }
    private void bindStoriesRow(StoriesHolder holder, final HomeTile tile){
        try {
            final String title = tile.title;
            holder.titleTextView.setText(title);
            final String color = tile.color;
            // An empty color gives a transparent header; otherwise Color.parseColor throws on a
            // string it cannot read, and the catch below skips the rest of this bind.
            holder.titleTextView.setBackgroundColor(color.isEmpty() ? Color.TRANSPARENT : Color.parseColor(color));
            final String url = tile.url;
            // Without a URL, the view-all marker is hidden and the old listener is removed, so a
            // recycled header doesn't keep the previous tile's click.
            if (url.isEmpty()){
                holder.viewAll.setVisibility(View.GONE);
                holder.titleTextView.setOnClickListener(null);
            } else {
                holder.viewAll.setVisibility(View.VISIBLE);
                holder.titleTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Fragment fragment = new CategoryListFragment();
                        Bundle bundle = new Bundle();
                        // Only the filter parameter of the URL is passed here, and it is null when
                        // the URL has none.
                        bundle.putString("filter", Uri.parse(url).getQueryParameter("filter"));
                        bundle.putString("title", title);
                        fragment.setArguments(bundle);
                        ((StoryActivity)getActivity()).showFragment(fragment, title);
                    }
                });
            }
            // tile.values must be a JSONArray here; a different type throws and is caught below.
            final List<Story> stories = Story.parseStories((JSONArray)tile.values);
            // The holder is recycled, so old story rows are removed before this tile's rows are
            // added.
            holder.storyLayout.removeAllViews();
            Analytics.logError("size = "+stories.size());
            for (int i=0; i<stories.size(); i++){
                final Story story = stories.get(i);
                View row = LayoutInflater.from(getActivity()).inflate(R.layout.row_story, null);
                ((TextView)row.findViewById(R.id.tv_title)).setText(story.title);
                ((TextView)row.findViewById(R.id.tv_date)).setText(Analytics.formatDate(story.publishedDate));
                ((TextView)row.findViewById(R.id.tv_views)).setText(Analytics.formatCount(story.viewsCount));
                ((TextView)row.findViewById(R.id.tv_comments)).setText(Analytics.formatCount(story.commentsCount));
                // The favorites database is checked once per story to decide whether the saved
                // icon shows.
                row.findViewById(R.id.iv_save).setVisibility(favorites.hasBookmark("story", "id", story.id)?View.VISIBLE:View.GONE);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The section title serves as the analytics category for this open.
                        openStory(story, title);
                    }
                });
                holder.storyLayout.addView(row);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Opens the detail fragment by story id; category is used only for the analytics event.
     */
    private void openStory(Story story, String category){
        Bundle bundle = new Bundle();
        bundle.putString("id", story.id);
        Fragment fragment = new StoryDescriptionFragment();
        fragment.setArguments(bundle);
        ((StoryActivity)getActivity()).showFragment(fragment, story.title);
        Analytics.trackEvent("Story", category, story.title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_refresh:
                Analytics.trackEvent("Main", "Menu", "Refresh");
                // The toast shows even offline, but a request is sent only when connected, and its
                // result arrives in onSuccess like the first load.
                Toast.makeText(getActivity(), "ताजा हो रहा है..", Toast.LENGTH_SHORT).show();
                if (NetworkUtils.isConnected(getActivity())){
                    HashMap<String, String> params = new HashMap<>();
                    params.put("action", "config");
                    // Unlike the first request, this one adds cache "0" to the parameters.
                    params.put("cache", "0");
                    apiClient.postRequest("config", params);
                }
                break;
            default:break;
        }
        // The superclass result is returned even when the refresh item was handled here.
        return super.onOptionsItemSelected(item);
    }
}
