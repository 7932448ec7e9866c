/*
 * Tests the home screen StoryActivity builds from the config the test server returns, which is
 * stored in preferences under "homedata". homeList waits until that key exists and the
 * RecyclerView has items, then lays the list out tall so every tile gets a view holder. The tests
 * check each tile kind against the stored config, show the stored home while the server is down
 * and fetch it again on refresh, and cover an empty home, a failed start and the suspended screen.
 * useData changes one config value before start.
 */
package com.tormetro.kahani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tormetro.kahani.data.StoryDbHelper;
import com.tormetro.kahani.data.prefs.AppPreferences;
import com.tormetro.kahani.pages.StoryActivity;
import com.tormetro.kahani.other.Analytics;
import com.tormetro.kahani.pages.StoryListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen and the app config it carries.
 */
public class HomeTest extends AppTestBase {

    static RecyclerView homeList(StoryActivity activity) throws Exception {
        // rv_stories is null until the home fragment's view exists, so that check precedes the
        // cast and the item count.
        await(() -> new AppPreferences(activity).contains("homedata") && activity.findViewById(R.id.rv_stories) != null
                && ((RecyclerView) activity.findViewById(R.id.rv_stories)).getAdapter().getItemCount() > 0);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_stories);
        // Without a layout, findViewHolderForAdapterPosition returns null for positions that were
        // never bound.
        layoutTall(list);
        return list;
    }

    @Test
    public void homeDrawsEveryTileTypeAndKeepsTheConfig() throws Exception {
        // The story is stored as bookmarked before the activity starts, so the popular tile can
        // mark it.
        JSONObject saved = new JSONObject().put("id", "107").put("title", "माँ के हाथ की रोटी").put("bookmark", "1");
        new StoryDbHelper(RuntimeEnvironment.getApplication()).insert("story", saved);

        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StoryListFragment);
        RecyclerView list = homeList(activity);
        // Collects the texts of every tile in layout order.
        List<String> texts = texts(list);

        assertEquals("Top rated stories", texts.get(0));
        JSONObject config = new JSONObject(new AppPreferences(activity).getString("homedata"));
        // Home entry 1 is the story of the day. The expected texts go through the same Analytics
        // formatters as the screen, so they follow the config's data; subList(1, 5) covers texts 1
        // to 4.
        JSONObject storyOfDay = config.getJSONArray("home").getJSONObject(1).getJSONObject("values");
        assertEquals(Arrays.asList(storyOfDay.getString("title"), Analytics.formatDate(storyOfDay.getString("published_date")),
                Analytics.formatCount(storyOfDay.getInt("views_count")), storyOfDay.getString("comments_count")), texts.subList(1, 5));
        assertTrue(texts.containsAll(Arrays.asList("पारिवारिक कहानियां", "प्रेरक कहानियां", "लोक कथाएं",
                "Latest stories", "जादुई घड़ा", "25 Jun 2016", "Popular stories", "3.1K")));
        // The saved mark: only the bookmarked story's rows show it.
        int marks = 0;
        // Adapter position 4 is the popular-stories tile; lv_story's direct children are its rows.
        RecyclerView.ViewHolder popular = list.findViewHolderForAdapterPosition(4);
        for (View row : children(popular.itemView.findViewById(R.id.lv_story))) {
            boolean mine = ((TextView) row.findViewById(R.id.tv_title)).getText().equals("माँ के हाथ की रोटी");
            assertEquals(mine ? View.VISIBLE : View.GONE, row.findViewById(R.id.iv_save).getVisibility());
            marks += mine ? 1 : 0;
        }
        // Exactly one marked row shows that the mark is tied to the bookmarked id, not shown on
        // every row.
        assertEquals(1, marks);
        // Position 5 is the ad tile, whose WebView is loaded with HTML naming the placeholder
        // image.
        WebView ad = (WebView) list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.webView);
        assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains("/img/placeholder.png"));
        // The config's chat URL and active flag are kept; the app stays on its main screen.
        assertEquals("http://chat.stories-api.example/room", new AppPreferences(activity).getString("chaturl"));
        assertTrue(new AppPreferences(activity).getBoolean("isActive"));
        // Child 0 is the main content; inactiveAppShowsTheSuspendedScreenWithItsAds expects child
        // 1 for the suspended screen.
        assertEquals(0, ((ViewSwitcher) activity.findViewById(R.id.switcher)).getDisplayedChild());
    }

    @Test
    public void nextStartShowsTheStoredHomeAndRefreshPostsConfigAgain() throws Exception {
        // The first start fetches and stores the config; stopping the server makes the second
        // start depend on that stored copy.
        homeList(Robolectric.buildActivity(StoryActivity.class).setup().get());
        server.stop();

        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_stories);
        // Six tiles with the status bar hidden means the home was drawn from preferences without
        // the network.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_status).getVisibility());

        startServer();
        // Clearing the stored config lets the await below tell a fresh save apart from the old
        // one.
        new AppPreferences(activity).putString("homedata", "");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        await(() -> !new AppPreferences(activity).getString("homedata").isEmpty());
        assertTrue(new AppPreferences(activity).getString("homedata").contains("Popular stories"));
    }

    @Test
    public void homeWithoutRowsOrServer() throws Exception {
        // An empty "home" array still yields a stored config, so the screen shows the no_data
        // status instead of tiles.
        useData("home", new JSONArray());
        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class).setup().get();
        await(() -> new AppPreferences(activity).contains("homedata"));
        assertEquals(activity.getString(R.string.no_data), ((TextView) activity.findViewById(R.id.tv_status)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_status).getVisibility());

        server.stop();
        // Resetting toasts makes the await below see only the toast from the new start.
        ShadowToast.reset();
        Robolectric.buildActivity(StoryActivity.class).setup();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error in server connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inactiveAppShowsTheSuspendedScreenWithItsAds() throws Exception {
        // app_active 0 makes the stored isActive false and switches to child 1, the suspended
        // screen.
        useData("app_active", 0);
        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class).setup().get();
        await(() -> new AppPreferences(activity).contains("homedata"));

        assertFalse(new AppPreferences(activity).getBoolean("isActive"));
        assertEquals(1, ((ViewSwitcher) activity.findViewById(R.id.switcher)).getDisplayedChild());
        assertEquals("नई कहानियां जल्द आ रही हैं", ((TextView) activity.findViewById(R.id.tv_susepended_title)).getText().toString());
        assertEquals("हमारी नई ऐप के लिए बने रहिए।", ((TextView) activity.findViewById(R.id.tv_susepended_desc)).getText().toString());
        WebView bottomAd = (WebView) activity.findViewById(R.id.wv_ifsuspended);
        // The bottom ad's HTML points its image at the loopback test server.
        assertTrue(shadowOf(bottomAd).getLastLoadDataWithBaseURL().data.contains("<img src='http://127.0.0.1:"));
    }

    /**
     * Returns only direct children, not deeper descendants.
     */
    static List<View> children(View group) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++)
            views.add(((ViewGroup) group).getChildAt(i));
        return views;
    }
}
