package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for the Firebase push client: a push message holding the data map it is built with.
 */
public class RemoteMessage {
	private final Map<String, String> data;

	public RemoteMessage(Map<String, String> data) {
		this.data = data;
	}

	public Map<String, String> getData() {
		return data;
	}
}
