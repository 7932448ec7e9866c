/*
 * Drives the category list screen inside StoryActivity against the test server that AppTestBase
 * starts. The static helpers find the fragment in content_frame, wait for a list with a given
 * number of stories, fake the scroll that asks for the next page, and read a row's title.
 * CommentsTest reuses shown, listRows and scrollToEnd. One test follows a list tile through
 * paging, a failed page, the end of paging and opening a story. The other opens lists from a
 * button tile and from a category grid cell.
 */
package com.tormetro.kahani;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tormetro.kahani.loadmore.LoadMoreListView;
import com.tormetro.kahani.pages.CategoryListFragment;
import com.tormetro.kahani.pages.StoryActivity;
import com.tormetro.kahani.pages.StoryDescriptionFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The home tiles open category lists, which page by ten and open stories.
 */
public class CategoryListTest extends AppTestBase {

    static Fragment shown(StoryActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static LoadMoreListView openedList(final StoryActivity activity, final int rows) throws Exception {
        // Requiring the exact row count keeps the wait going until the page has actually arrived,
        // not just until the fragment exists; getView() is null until the fragment's view is
        // built.
        await(() -> shown(activity) instanceof CategoryListFragment && shown(activity).getView() != null
                && listRows((LoadMoreListView) shown(activity).getView().findViewById(R.id.lv_storyylist)) == rows);
        return (LoadMoreListView) shown(activity).getView().findViewById(R.id.lv_storyylist);
    }

    /** Stories in the list, less its load-more footer. */
    static int listRows(LoadMoreListView list) {
        // Example: 11 adapter items with one footer view give 10 stories.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    static void scrollToEnd(LoadMoreListView list) {
        int total = list.getAdapter().getCount();
        // Reports a touch scroll first and then a window whose last visible item is the adapter's
        // last one. With total 11 the window starts at position 9 and shows 2 of 11 items.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        list.onScroll(list, total - 2, 2, total);
    }

    static String title(LoadMoreListView list, int position) {
        // The row is built straight from the adapter with no convertView, so no layout pass is
        // needed.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void listTileTitleOpensPagedListThatOpensStories() throws Exception {
        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class).setup().get();
        RecyclerView home = HomeTest.homeList(activity);
        // Adapter position 3 of the home list is the latest-stories tile; the click goes to its
        // title, not the whole tile.
        home.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.tv_story_title).performClick();

        LoadMoreListView list = openedList(activity, 10);
        assertEquals("latest", shown(activity).getArguments().getString("filter"));
        assertEquals("जादुई घड़ा", title(list, 0));
        // A failed page leaves the list able to ask for it again.
        failNextPage(shown(activity), list);
        // With the server back, scrolling to the end again asks for the same page; 12 rows means
        // that page held 2 stories.
        scrollToEnd(list);
        list = openedList(activity, 12);
        assertEquals("दादी की चिट्ठी", title(list, 11));

        // The short page ended paging: another scroll to the end only says so.
        list.finishLoading();
        scrollToEnd(list);
        assertEquals(activity.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());

        ListAdapter adapter = list.getAdapter();
        // Position 1 is the second story, whose id the next lines expect to be 111.
        list.performItemClick(adapter.getView(1, null, list), 1, 1);
        await(() -> shown(activity) instanceof StoryDescriptionFragment);
        assertEquals("111", shown(activity).getArguments().getString("id"));
    }

    @Test
    public void buttonTileAndCategoryCellOpenTheirLists() throws Exception {
        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class).setup().get();
        RecyclerView home = HomeTest.homeList(activity);
        // Position 0 is the top-rated button tile, and the whole tile view takes the click.
        home.findViewHolderForAdapterPosition(0).itemView.performClick();
        openedList(activity, 6);
        assertEquals("top_rated", shown(activity).getArguments().getString("filter"));

        // Back with an empty back stack ends in finish(); Robolectric's onBackPressed skips it.
        activity.finish();
        home = HomeTest.homeList(activity);
        // Position 2 holds the category grid; its third cell opens category "3", which arrives as
        // a string argument.
        ViewGroup grid = (ViewGroup) home.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.gv_menu);
        grid.getChildAt(2).performClick();
        LoadMoreListView list = openedList(activity, 4);
        assertEquals("3", shown(activity).getArguments().getString("category"));
        assertEquals("जादुई घड़ा", title(list, 0));
    }
}
