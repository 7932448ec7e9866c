/*
 * Reacts to a refreshed Firebase instance ID token by reading the new token and posting it to the
 * backend as a post_token request, together with the app's package name.
 */
package com.tormetro.kahani.helpers;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.tormetro.kahani.data.network.ApiClient;

import java.util.HashMap;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {
	@Override
	public void onTokenRefresh() {

		// The token is read inside the callback, so the value passed on is the one just issued.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();

		Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);

		sendRegistrationToServer(refreshedToken);
	}

	private void sendRegistrationToServer(String token) {
		HashMap<String, String> params = new HashMap<>();
		params.put("action", "post_token");
		params.put("token", token);
		// The package name is sent under key, alongside the token itself.
		params.put("key", getPackageName());
		new ApiClient(this, null).postRequest("post_token", params);
	}
}
