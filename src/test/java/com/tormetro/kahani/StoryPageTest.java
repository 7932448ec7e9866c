/*
 * Tests a story page against the test server and the local story table. Opening a page fetches and
 * stores the story, a menu item toggles its bookmark, night mode and font size re-render the
 * WebView and persist, and a rating is posted once. openStory shows a StoryDescriptionFragment
 * with only an id argument and waits until its title is filled. The other helpers read its text
 * views, the HTML last loaded into its WebView, and the stored row.
 */
package com.tormetro.kahani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tormetro.kahani.data.StoryDbHelper;
import com.tormetro.kahani.pages.StoryActivity;
import com.tormetro.kahani.pages.StoryDescriptionFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A story page, its stored copy, bookmark, reading settings and rating.
 */
public class StoryPageTest extends AppTestBase {

    /** Opens the story as the lists do and waits for its page to show it. */
    static StoryDescriptionFragment openStory(StoryActivity activity, String id) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        StoryDescriptionFragment fragment = new StoryDescriptionFragment();
        fragment.setArguments(bundle);
        activity.showFragment(fragment, "story");
        // A filled title means the story data has arrived, either from the table or from the
        // server.
        await(() -> fragment.getView() != null && text(fragment, R.id.tv_title).length() > 0);
        return fragment;
    }

    static String text(StoryDescriptionFragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    static String html(StoryDescriptionFragment fragment) {
        // The page is loaded with loadDataWithBaseURL, and data is the whole page, including the
        // theme colours.
        return shadowOf((WebView) fragment.getView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    static JSONObject stored(String id) {
        // The first stored row for the id, or null if the story was never stored.
        return new StoryDbHelper(org.robolectric.RuntimeEnvironment.getApplication()).queryWhere("story", "id", id).optJSONObject(0);
    }

    /**
     * Clicks a button of the latest dialog, then idles the main looper so that whatever the click
     * posted runs before the caller checks.
     */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void storyIsFetchedStoredShownAndBookmarked() throws Exception {
        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class).setup().get();
        StoryDescriptionFragment page = openStory(activity, "108");

        // post_view went first, so the fetched story counts this view.
        assertEquals("121", text(page, R.id.tv_views));
        assertEquals("छोटा दीया", text(page, R.id.tv_title));
        assertEquals("17 Apr 2016", text(page, R.id.tv_date));
        assertEquals("2.80", text(page, R.id.tv_rating));
        assertEquals("By 4 peoples", text(page, R.id.tv_rate_count));
        assertEquals("2", text(page, R.id.tv_comment_count));
        assertTrue(html(page).contains("<h3>छोटा दीया</h3>"));
        assertEquals("0", stored("108").optString("bookmark"));

        // Menu item 1 toggles the bookmark: adding needs no confirmation, but removing asks first.
        shadowOf(activity).clickMenuItem(1);
        assertEquals(activity.getString(R.string.saved_to_database), ShadowToast.getTextOfLatestToast());
        assertEquals("1", stored("108").optString("bookmark"));
        shadowOf(activity).clickMenuItem(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.removed_from_database), ShadowToast.getTextOfLatestToast());
        assertEquals("0", stored("108").optString("bookmark"));

        // Reopened without the server, the stored copy shows at once.
        server.stop();
        // The server is stopped, so this page can only show the stored copy, views included.
        StoryActivity again = Robolectric.buildActivity(StoryActivity.class).setup().get();
        assertEquals("121", text(openStory(again, "108"), R.id.tv_views));
    }

    @Test
    public void nightModeAndFontSizeRerenderAndAreKept() throws Exception {
        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class).setup().get();
        StoryDescriptionFragment page = openStory(activity, "101");
        assertTrue(html(page).contains("background-color:#FFFFFF"));

        // ll_settheme switches to night mode and re-renders at once, with a black background and
        // white text.
        page.getView().findViewById(R.id.ll_settheme).performClick();
        assertTrue(html(page).contains("background-color:#000000;color:#FFFFFF"));
        SeekBar zoom = (SeekBar) page.getView().findViewById(R.id.seekbar_zoom);
        // The page turns progress 31 into a default font size of 15. The bar hides only once
        // tracking stops, so the listener is called by hand.
        zoom.setProgress(31);
        shadowOf(zoom).getOnSeekBarChangeListener().onStopTrackingTouch(zoom);
        assertEquals(View.GONE, zoom.getVisibility());
        assertEquals(15, ((WebView) page.getView().findViewById(R.id.webView)).getSettings().getDefaultFontSize());

        // Both settings sit in default shared preferences under MODE and FONT, so a new activity
        // opens in night mode.
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("MODE", false));
        assertEquals(15, prefs.getInt("FONT", 0));
        StoryDescriptionFragment reopened = openStory(Robolectric.buildActivity(StoryActivity.class).setup().get(), "101");
        assertTrue(html(reopened).contains("background-color:#000000"));
    }

    @Test
    public void ratingIsPostedOncePerStoryAndNeedsTheNetwork() throws Exception {
        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class).setup().get();
        StoryDescriptionFragment page = openStory(activity, "102");
        page.getView().findViewById(R.id.ll_rate).performClick();
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar)).setRating(4);
        press(DialogInterface.BUTTON_POSITIVE);
        // The rating is posted in the background, and the success toast marks its end.
        await(() -> "Rated successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The rating is kept under rate- plus the story id; afterwards the dialog hides its Done
        // button.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(activity).getInt("rate-102", 0));

        // Rated once: the dialog has no Done button any more.
        page.getView().findViewById(R.id.ll_rate).performClick();
        assertEquals(View.GONE, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // The server took the rating, (3.8 * 8 + 4) / 9, and the next fetch stores it.
        openStory(activity, "102");
        // Waits until a later fetch has stored the ninth rating.
        await(() -> stored("102").optString("ratings_count").equals("9"));
        // 3.8 * 8 + 4 = 34.4, and 34.4 / 9 = 3.822..., so the stored value starts with 3.82.
        assertTrue(stored("102").optString("ratings").startsWith("3.82"));

        page = openStory(activity, "103");
        // The app goes offline only after the page has loaded, so only the rating post meets the
        // offline check.
        setOnline(false);
        page.getView().findViewById(R.id.ll_rate).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("rate-103", 0));
    }
}
