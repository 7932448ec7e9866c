/*
 * Lists stored stories from a JSON array passed as the "data" argument, shown as either the recent
 * list or the bookmarked list depending on the "type" argument. Tapping a row opens that story's
 * detail page. Tapping its icon asks for confirmation, then deletes the row from the story table
 * or clears its bookmark, and removes it from the list. The "hasback" argument decides whether the
 * action bar shows an up arrow.
 */
package com.tormetro.kahani.pages;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormetro.kahani.R;
import com.tormetro.kahani.data.StoryDbHelper;
import com.tormetro.kahani.model.Story;
import com.tormetro.kahani.other.Analytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SavedStoriesFragment extends Fragment {

    TextView emptyText;

    List<Story> stories;

    StoriesAdapter adapter;

    /**
     * 0 means the recent-stories list; any other value is treated as the bookmarked list.
     */
    int listType;

    /**
     * Defaults to false when "hasback" is missing, as it is in the tabs built by
     * NoInternetFragment.
     */
    boolean showBack = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_simplerecyclerview, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        stories = new ArrayList<>();

        RecyclerView list = (RecyclerView) getView().findViewById(R.id.rv);
        emptyText = (TextView) getView().findViewById(R.id.tv_nodata);

        // If the data is missing or bad, the error is only printed: the list stays empty, and the
        // empty text stays hidden because the size check is skipped.
        try {
            Bundle bundle = getArguments();
            String data = bundle.getString("data");
            listType = bundle.getInt("type");
            showBack = bundle.getBoolean("hasback", false);
            JSONArray array = new JSONArray(data);

            stories.addAll(Story.parseStories(array));

            if (stories.size() == 0)
                emptyText.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new StoriesAdapter();

        list.setAdapter(adapter);

        ((StoryActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(showBack);

    }

    class StoriesAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StoryViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.row_savedstory, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final StoryViewHolder h = (StoryViewHolder) holder;
            final Story story = stories.get(position);

            // The icon only exists in the bookmarked list, so recent rows give no way to remove an
            // item.
            if (listType == 0) {//recent stories tab
                h.bookmarkIcon.setVisibility(View.GONE);
            } else {//bookmarked tab
                h.bookmarkIcon.setVisibility(View.VISIBLE);
                Drawable drawable = getResources().getDrawable(R.drawable.ic_bookmark_white_24dp);
                // The bookmark icon is tinted one colour when the story is bookmarked and white
                // otherwise.
                drawable.setColorFilter(story.bookmarked ? Color.parseColor("#E64A19") : Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
                h.bookmarkIcon.setImageDrawable(drawable);
            }

            h.titleView.setText(story.title);
            h.dateView.setText(Analytics.formatDate(story.readDate));

            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openStory(story);
                }
            });
        }

        @Override
        public int getItemCount() {
            return stories.size();
        }
    }

    /**
     * Opens the detail page by passing only the story id, with the title used as the page title,
     * and logs a view event.
     */
    private void openStory(Story story) {
        Bundle bundle = new Bundle();
        bundle.putString("id", story.id);
        Fragment fragment = new StoryDescriptionFragment();
        fragment.setArguments(bundle);
        ((StoryActivity) getActivity()).showFragment(fragment, story.title);
        Analytics.trackEvent("Story", "View", story.title);
    }

    class StoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView;
        TextView dateView;

        ImageView bookmarkIcon;

        public StoryViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            dateView = (TextView) itemView.findViewById(R.id.tv_date);
            bookmarkIcon = (ImageView) itemView.findViewById(R.id.iv_icon);

            bookmarkIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the icon is tapped and used later inside the dialog, so it
            // is the row shown when the dialog opened.
            final int position = getAdapterPosition();

            final StoryDbHelper dbHelper = new StoryDbHelper(getActivity());
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            if (listType == 0)
                alert.setMessage("Would you like to remove the story ?");
            else
                alert.setMessage("Would you like to remove from bookmark ? ");

            alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i1) {
                    Story story = stories.get(position);
                    // In the recent list the row is deleted from the database; in the bookmarked
                    // list only its bookmark field is set to "0".
                    if (listType == 0) {
                        dbHelper.deleteWhere("story", "id", story.id);
                    } else {
                        story.bookmarked = false;
                        dbHelper.updateField("story", "id", new String[]{story.id}, "bookmark", "0");
                    }
                    if (stories.size() > 0) {
                        // curSize is the size after removal. For example, with one story left it
                        // is 0, so the empty text is shown before the last row is removed.
                        int curSize = stories.size() - 1;

                        if (curSize == 0) {
                            emptyText.setVisibility(View.VISIBLE);
                            emptyText.setText("No " + (listType == 0 ? " Visited data available." : " bookmarked "));
                        }
                        stories.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                    // The toast appears even when the list was already empty.
                    Toast.makeText(getActivity(), "Removed from " + (listType == 0 ? "Recent Story List" : "Bookmarked list"), Toast.LENGTH_SHORT).show();
                }
            });
            alert.setNegativeButton("CANCEL", null).create().show();
        }
    }
}
