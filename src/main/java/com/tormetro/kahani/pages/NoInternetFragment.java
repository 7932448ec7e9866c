/*
 * Shown when there is no connection, it offers stored stories in two tabs, read from the local
 * story table. Both queries run once when the fragment starts, and their results are kept by tab
 * position. The pager adapter passes each result to a SavedStoriesFragment as a JSON string
 * together with its position. Retry replaces this page with the story list, but only if the device
 * is connected again.
 */
package com.tormetro.kahani.pages;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tormetro.kahani.R;
import com.tormetro.kahani.data.StoryDbHelper;
import com.tormetro.kahani.data.network.NetworkUtils;
import com.tormetro.kahani.other.Analytics;

import java.util.HashMap;

import org.json.JSONArray;

public class NoInternetFragment extends Fragment {

    /**
     * Keys 0 and 1 match the pager positions and the titles array, so getItem finds its data by
     * position.
     */
    HashMap<Integer, JSONArray> cachedArrays;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_nointernet, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        cachedArrays = new HashMap<>();
        getView().findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no connection the tap does nothing, so the user stays on this page.
                if (NetworkUtils.isConnected(getActivity()))
                    ((StoryActivity) getActivity()).showFragment(new StoryListFragment(), "सच्ची कहानी");
            }
        });

        StoryDbHelper dbHelper = new StoryDbHelper(getActivity());

        // Tab 0 lists every stored story, newest read first.
        JSONArray recentArray = dbHelper.rawQuery("SELECT * FROM story ORDER BY read_date DESC");
        cachedArrays.put(0, recentArray);

        // Tab 1 lists only rows with bookmark = 1, in the same order.
        JSONArray bookmarkedArray = dbHelper.rawQuery("SELECT * FROM story WHERE bookmark = 1 ORDER BY read_date DESC");
        cachedArrays.put(1, bookmarkedArray);

        Analytics.log("NointernetFragment, recentArray = " + recentArray.length() + ", bookmarkedarray = " + bookmarkedArray.length());

        ViewPager pager = (ViewPager) getView().findViewById(R.id.pager);
        pager.setAdapter(new TabsPagerAdapter());
        ((TabLayout) getView().findViewById(R.id.tab_items)).setupWithViewPager(pager);
    }

    class TabsPagerAdapter extends FragmentStatePagerAdapter {

        String[] titles = new String[]{"RECENT STORIES", "BOOKMARKED"};

        public TabsPagerAdapter() {
            super(NoInternetFragment.this.getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            SavedStoriesFragment fragment = new SavedStoriesFragment();
            Bundle bundle = new Bundle();
            // The array is passed as a string because Bundle cannot hold a JSONArray;
            // SavedStoriesFragment parses it again. "type" carries the position, which decides how
            // rows look and what removal does.
            bundle.putString("data", cachedArrays.get(position).toString());
            bundle.putInt("type", position);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            // Two tabs, matching the two keys in cachedArrays.
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
