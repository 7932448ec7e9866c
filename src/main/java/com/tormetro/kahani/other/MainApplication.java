/*
 * On app start, subscribes this install to the Firebase Cloud Messaging topic named subscribe.
 */
package com.tormetro.kahani.other;

import android.app.Application;

import com.google.firebase.messaging.FirebaseMessaging;

public class MainApplication extends Application {


	@Override
	public void onCreate() {
		super.onCreate();

		FirebaseMessaging.getInstance().subscribeToTopic("subscribe");


	}
}
