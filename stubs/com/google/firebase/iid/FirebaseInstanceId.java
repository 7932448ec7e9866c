package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for the Firebase push client: the token is made once and kept for the process.
 */
public class FirebaseInstanceId {
	private static FirebaseInstanceId instance;
	private String token;

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			instance = new FirebaseInstanceId();
		}
		return instance;
	}

	public synchronized String getToken() {
		if (token == null) {
			token = UUID.randomUUID().toString();
		}
		return token;
	}
}
