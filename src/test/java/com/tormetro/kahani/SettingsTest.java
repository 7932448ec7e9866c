/*
 * Opens settings from the menu and checks its rows through the preference ListView. Notifications
 * start on, the version row opens the market link, and the clear-data row empties the story table
 * only once its dialog is confirmed.
 */
package com.tormetro.kahani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.SwitchPreference;
import android.widget.ListView;

import com.tormetro.kahani.data.StoryDbHelper;
import com.tormetro.kahani.pages.SettingsFragment;
import com.tormetro.kahani.pages.StoryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The settings list.
 */
public class SettingsTest extends AppTestBase {

    /**
     * Gets the row view from the adapter and clicks it as a tap would, using the position as the
     * id too.
     */
    static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void settingsShowVersionClearDataAndNotifications() throws Exception {
        // One stored story, so clearing has a row to remove.
        StoryDbHelper database = new StoryDbHelper(org.robolectric.RuntimeEnvironment.getApplication());
        database.insert("story", new JSONObject().put("id", "101").put("title", "दादी की चिट्ठी"));
        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_setting);
        await(() -> CategoryListTest.shown(activity) instanceof SettingsFragment);
        SettingsFragment settings = (SettingsFragment) CategoryListTest.shown(activity);
        ListView list = (ListView) settings.getView();

        // Row 0 is the version row; its first text is the title.
        assertEquals("Version - 1.0", texts(list.getAdapter().getView(0, null, list)).get(0));
        assertTrue(((SwitchPreference) settings.findPreference("pref_notify")).isChecked());
        tap(list, 0);
        assertEquals("market://details?id=com.tormetro.kahani", shadowOf(activity).getNextStartedActivity().getDataString());

        tap(list, 1);
        // Cancel leaves the table as it was; the second try confirms and empties it.
        StoryPageTest.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, database.rawQuery("SELECT * FROM story").length());
        tap(list, 1);
        StoryPageTest.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, database.rawQuery("SELECT * FROM story").length());
    }
}
