/*
 * Drives StoryActivity under Robolectric through its options menu, right-hand chat drawer, back
 * handling and incoming VIEW links, and checks the dialogs, started intents, loaded URLs and
 * fragments that each step leaves. Each test builds its own activity with setup(), so any
 * preferences that shape the chat URL are written before that.
 */
package com.tormetro.kahani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;

import com.tormetro.kahani.data.prefs.AppPreferences;
import com.tormetro.kahani.pages.CategoryListFragment;
import com.tormetro.kahani.pages.StoryActivity;
import com.tormetro.kahani.pages.StoryDescriptionFragment;
import com.tormetro.kahani.pages.StoryListFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The menu, chat drawer and back, and deep links.
 */
public class MenuTest extends AppTestBase {

    /**
     * Fifty 20 ms rounds make one simulated second. Idling the paused main looper moves the clock,
     * and computeScroll steps the drawer's scroller along with it.
     */
    static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void menuDialogsRateAndChatDrawer() throws Exception {
        // These preferences are written before the activity is built, so the chat WebView loads
        // this room as this user. The expected URL below keeps the Devanagari name unencoded.
        new AppPreferences(RuntimeEnvironment.getApplication()).putString("chaturl", "http://chat.example/room").putString("username", "आशा");
        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_aboutus);
        assertEquals("Contact Us", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.action_disclaimer);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("This app is rated high maturity"));

        // No store app answers the market link: the web page opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, startActivity fails for any intent that has no registered
        // resolver, so only this web link can start.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.tormetro.kahani"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        WebView chat = (WebView) activity.findViewById(R.id.wv_chat);
        // The chat URL gets two query parameters appended: pkg with the app's package and user
        // with the stored name.
        assertEquals("http://chat.example/room?pkg=com.tormetro.kahani&user=आशा", shadowOf(chat).getLastLoadedUrl());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawablelayout);
        // Opening slides the drawer in, and isDrawerOpen only turns true once the slide has
        // finished, hence settle before each check.
        shadowOf(activity).clickMenuItem(R.id.action_chat);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        activity.findViewById(R.id.close).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
    }

    @Test
    public void defaultChatUrlAndBack() throws Exception {
        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class).setup().get();
        assertEquals("http://chat.storyhub.example:8005?pkg=com.tormetro.kahani&user=guest",
                shadowOf((WebView) activity.findViewById(R.id.wv_chat)).getLastLoadedUrl());
        // This stacks three screens: home, a list opened from a tile, and a story from that list.
        HomeTest.homeList(activity).findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.tv_story_title).performClick();
        CategoryListTest.openedList(activity, 10).performItemClick(null, 0, 0);
        await(() -> CategoryListTest.shown(activity) instanceof StoryDescriptionFragment);

        // Up from the pushed story returns to the list; finish() there returns home.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(CategoryListTest.shown(activity) instanceof CategoryListFragment);
        // Here finish() goes through the activity's back handling: off the home screen it pops one
        // screen instead of finishing.
        activity.finish();
        HomeTest.homeList(activity);
        assertFalse(activity.isFinishing());

        // On home, back toasts first and exits on a second press within two seconds.
        activity.finish();
        assertEquals(activity.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // 2100 ms is past the two-second window, so the next press counts as a first one again and
        // only toasts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.finish();
        assertFalse(activity.isFinishing());
        activity.finish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deepLinksOpenStoryCategoryOrHome() throws Exception {
        // Each row holds the link, the argument key the shown fragment must carry, and its
        // expected value.
        String[][] links = {{"kahani://story?id=105", "id", "105"}, {"kahani://list?category=2", "category", "2"},
                {"kahani://list?filter=popular", "filter", "popular"}, {"kahani://home", null, null}};
        Class<?>[] shown = {StoryDescriptionFragment.class, CategoryListFragment.class, CategoryListFragment.class, StoryListFragment.class};
        for (int i = 0; i < links.length; i++) {
            StoryActivity activity = Robolectric.buildActivity(StoryActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(links[i][0]))).setup().get();
            await(() -> CategoryListTest.shown(activity) != null);
            assertEquals(shown[i], CategoryListTest.shown(activity).getClass());
            if (links[i][1] != null)
                assertEquals(links[i][2], CategoryListTest.shown(activity).getArguments().getString(links[i][1]));
        }
    }
}
