/*
 * Handles incoming Firebase data messages. The payload fields alert_title, alert_message and data
 * feed a system notification, which is shown only when the pref_notify preference is true. Whether
 * or not it is shown, the whole payload map is stored as text under notification in the app
 * preferences. Tapping the notification opens the data value as a URI when one is present, and the
 * login screen otherwise.
 */
package com.tormetro.kahani.helpers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tormetro.kahani.R;
import com.tormetro.kahani.data.prefs.AppPreferences;
import com.tormetro.kahani.other.Analytics;
import com.tormetro.kahani.pages.LoginActivity;

import java.util.Map;
import java.util.Random;

public class FirebaseMessanging extends FirebaseMessagingService {
	private AppPreferences prefs;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		Map<String, String> message = remoteMessage.getData();

		Analytics.log("MyFirebaseMsgService , pushMessage :: message = " + message.toString() + " , title = " + message.get("alert_title"));

		// Preferences are built fresh for each message, so the field only ever refers to the
		// instance for the latest message.
		prefs = new AppPreferences(this);
		if (prefs.getBoolean("pref_notify")) {
			showNotification(this, message.get("alert_title"), message.get("alert_message"), message.get("data"), message.get("type"));
		}
		prefs.putString("notification", remoteMessage.getData().toString());

	}

	public void showNotification(Context context, String title, String content, String redirectUrl, String type) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent;
		// A missing data value is null, which TextUtils treats as empty, so it falls back to the
		// login screen; any other value is parsed as a URI for a view intent.
		if (TextUtils.isEmpty(redirectUrl)) {
			intent = new Intent(getApplicationContext(), LoginActivity.class);
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(redirectUrl));
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT means an intent equal to an earlier one reuses
		// that pending intent instead of getting a new one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(title).setSmallIcon(R.drawable.siloute).setContentIntent(pendingIntent).setContentText(content)
				.setDefaults(NotificationCompat.DEFAULT_ALL).setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().bigText(content));
		// IDs fall between 65 and 79 because nextInt(15) gives 0 to 14, so at most 15
		// notifications can coexist; a repeated ID replaces the notification already shown under
		// it.
		notificationManager.notify(new Random().nextInt(15) + 65, builder.build());
	}
}
