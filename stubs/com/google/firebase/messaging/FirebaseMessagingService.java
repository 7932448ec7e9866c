package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Firebase push client: a plain service whose onMessageReceived the app
 * overrides; no message arrives from outside.
 */
public class FirebaseMessagingService extends Service {
	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
