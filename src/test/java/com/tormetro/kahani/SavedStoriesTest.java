/*
 * Tests the saved-stories lists and the offline start screen against two rows written to the story
 * table before each test. The helpers find a SavedStoriesFragment by its type argument, whether it
 * was added to the activity or nested as a tab of NoInternetFragment. They then turn each laid-out
 * row into its list of texts. Type 0 is the recent list, newest read first; type 1 is the
 * bookmarked list.
 */
package com.tormetro.kahani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tormetro.kahani.data.StoryDbHelper;
import com.tormetro.kahani.pages.NoInternetFragment;
import com.tormetro.kahani.pages.SavedStoriesFragment;
import com.tormetro.kahani.pages.StoryActivity;
import com.tormetro.kahani.pages.StoryDescriptionFragment;
import com.tormetro.kahani.pages.StoryListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Saved stories and the offline start, both read from the story table.
 */
public class SavedStoriesTest extends AppTestBase {

    /**
     * The two stories were read two days apart and only 101 is bookmarked. So the recent list
     * shows both with 102 first, and the bookmarked list shows only 101.
     */
    @Before
    public void storeStories() throws Exception {
        StoryDbHelper database = new StoryDbHelper(RuntimeEnvironment.getApplication());
        database.insert("story", new JSONObject().put("id", "101").put("title", "दादी की चिट्ठी").put("read_date", "2016-08-01 10:00:00").put("bookmark", "1"));
        database.insert("story", new JSONObject().put("id", "102").put("title", "मेहनत का फल").put("read_date", "2016-08-03 10:00:00").put("bookmark", "0"));
    }

    /**
     * The list is laid out tall first, because a RecyclerView has children only for rows it has
     * laid out; rows beyond that would be missed.
     */
    static List<List<String>> rows(SavedStoriesFragment fragment) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.rv);
        layoutTall(list);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    static SavedStoriesFragment savedPage(StoryActivity activity, int type) throws Exception {
        // Waits for the view as well, since rows reads from it.
        await(() -> page(activity, type) != null && page(activity, type).getView() != null);
        return page(activity, type);
    }

    /** The saved list of that type, shown alone or as a tab of the offline screen. */
    static SavedStoriesFragment page(StoryActivity activity, int type) {
        // A copy, since the offline screen's tabs are appended to it.
        List<Fragment> fragments = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        // Tabs sit in NoInternetFragment's child manager, one level down; no deeper level is
        // searched.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof NoInternetFragment)
                fragments.addAll(fragment.getChildFragmentManager().getFragments());
        for (Fragment fragment : fragments)
            if (fragment instanceof SavedStoriesFragment && fragment.getArguments().getInt("type") == type)
                return (SavedStoriesFragment) fragment;
        return null;
    }

    @Test
    public void savedMenuAndBannerOpenTheRecentListThatOpensStories() throws Exception {
        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_saved);
        SavedStoriesFragment saved = savedPage(activity, 0);
        // The later read comes first; each read date shows as day, short month, year, then time.
        assertEquals(Arrays.asList(Arrays.asList("मेहनत का फल", "03 Aug 2016, 10:00"), Arrays.asList("दादी की चिट्ठी", "01 Aug 2016, 10:00")), rows(saved));
        // The saved list is a pushed screen, so the up arrow shows.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Saved Stories", activity.getSupportActionBar().getTitle());

        // Goes back to home; the wait makes sure the saved list is gone before the banner opens a
        // new one.
        activity.showFragment(new StoryListFragment(), "home");
        await(() -> page(activity, 0) == null);
        activity.findViewById(R.id.ll_offline).performClick();
        saved = savedPage(activity, 0);
        ((RecyclerView) saved.getView().findViewById(R.id.rv)).getChildAt(1).performClick();
        // Child 1 of the recent list is 101, the earlier read.
        await(() -> CategoryListTest.shown(activity) instanceof StoryDescriptionFragment);
        assertEquals("101", CategoryListTest.shown(activity).getArguments().getString("id"));
    }

    @Test
    public void offlineStartShowsStoredTabsAndRetryWaitsForTheNetwork() throws Exception {
        // The app goes offline before the activity is built, so its start already sees no network.
        setOnline(false);
        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class).setup().get();
        await(() -> CategoryListTest.shown(activity) instanceof NoInternetFragment);
        assertEquals("Offline", activity.getSupportActionBar().getTitle());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_items);
        assertEquals("RECENT STORIES", tabs.getTabAt(0).getText().toString());
        assertEquals("BOOKMARKED", tabs.getTabAt(1).getText().toString());
        assertEquals(2, rows(savedPage(activity, 0)).size());

        // Bookmarked tab: removing the last bookmark clears it in the table and shows the empty text.
        SavedStoriesFragment bookmarked = savedPage(activity, 1);
        assertEquals("दादी की चिट्ठी", rows(bookmarked).get(0).get(0));
        ((RecyclerView) bookmarked.getView().findViewById(R.id.rv)).getChildAt(0).findViewById(R.id.iv_icon).performClick();
        // Confirms the removal dialog. press also idles the looper, so the removal finishes before
        // the checks.
        StoryPageTest.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Removed from Bookmarked list", ShadowToast.getTextOfLatestToast());
        // The row stays in the table with bookmark 0; it is not deleted.
        assertEquals("0", StoryPageTest.stored("101").optString("bookmark"));
        assertEquals(0, rows(bookmarked).size());
        assertEquals(View.VISIBLE, bookmarked.getView().findViewById(R.id.tv_nodata).getVisibility());

        // Retry while still offline keeps the offline screen; idling first runs whatever the click
        // posted.
        activity.findViewById(R.id.btn_retry).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(CategoryListTest.shown(activity) instanceof NoInternetFragment);
        setOnline(true);
        // Once online, retry replaces the offline screen with the home list.
        activity.findViewById(R.id.btn_retry).performClick();
        HomeTest.homeList(activity);
        assertTrue(CategoryListTest.shown(activity) instanceof StoryListFragment);
        // The tabs went with the offline screen.
        assertEquals(null, page(activity, 1));
    }
}
