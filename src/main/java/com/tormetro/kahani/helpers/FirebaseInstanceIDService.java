package com.tormetro.kahani.helpers;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {
	@Override
	public void onTokenRefresh() {

		String refreshedToken = FirebaseInstanceId.getInstance().getToken();

		Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);

		sendRegistrationToServer(refreshedToken);
	}

	private void sendRegistrationToServer(String token) {

	}
}
