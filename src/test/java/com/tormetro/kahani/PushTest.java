/*
 * Calls the app's two push services directly. The token service must post its token to the test
 * server. The message service must post a notification that opens LoginActivity or the message's
 * link, and must store each message in preferences even with notifications off.
 */
package com.tormetro.kahani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.tormetro.kahani.data.prefs.AppPreferences;
import com.tormetro.kahani.helpers.FirebaseMessanging;
import com.tormetro.kahani.pages.LoginActivity;

import java.util.HashMap;
import java.util.List;

import com.google.firebase.iid.FirebaseInstanceId;
import com.tormetro.kahani.helpers.FirebaseInstanceIDService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Push: messages shown as notifications and the token sent to the server.
 */
public class PushTest extends AppTestBase {

    @Test
    public void refreshedTokenIsSentToTheServer() throws Exception {
        // onTokenRefresh is called by hand, and the token reaches the server in the background,
        // hence the wait for one recorded token.
        Robolectric.setupService(FirebaseInstanceIDService.class).onTokenRefresh();
        await(() -> server.getTokens().size() == 1);
        // FirebaseInstanceId here hands out one token per process, so the sent token must equal
        // it.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.getTokens().get(0));
    }

    /**
     * Clears earlier notifications so the returned list holds only this message's, then delivers a
     * data message to a freshly created service.
     */
    static List<Notification> receive(String title, String data) {
        HashMap<String, String> message = new HashMap<>();
        message.put("alert_title", title);
        message.put("alert_message", "नई कहानी पढ़िए");
        message.put("data", data);
        message.put("type", "story");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        Robolectric.setupService(FirebaseMessanging.class).onMessageReceived(new RemoteMessage(message));
        return shadowOf(manager).getAllNotifications();
    }

    static Intent tapped(Notification notification) {
        // The intent that the notification's PendingIntent would start when tapped.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void messageIsNotifiedAndKeptUnlessNotificationsAreOff() {
        List<Notification> posted = receive("नई कहानी", "");
        assertEquals(1, posted.size());
        assertEquals("नई कहानी", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("नई कहानी पढ़िए", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LoginActivity.class.getName(), tapped(posted.get(0)).getComponent().getClassName());
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        // The stored text holds the message's fields as key=value pairs.
        assertTrue(prefs.getString("notification").contains("alert_title=नई कहानी"));

        // A non-empty data field becomes the tapped intent's data URI.
        posted = receive("लिंक", "kahani://story?id=105");
        assertEquals("kahani://story?id=105", tapped(posted.get(0)).getDataString());

        prefs.putBoolean("pref_notify", false);
        assertEquals(0, receive("बंद", "").size());
        assertTrue(prefs.getString("notification").contains("alert_title=बंद"));
    }
}
