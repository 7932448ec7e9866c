package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the Firebase push client: keeps the topics subscribed to; no server is told.
 */
public class FirebaseMessaging {
	private static FirebaseMessaging instance;
	private final Set<String> topics = new LinkedHashSet<>();

	public static synchronized FirebaseMessaging getInstance() {
		if (instance == null) {
			instance = new FirebaseMessaging();
		}
		return instance;
	}

	public synchronized void subscribeToTopic(String topic) {
		topics.add(topic);
	}

	public synchronized boolean isSubscribed(String topic) {
		return topics.contains(topic);
	}
}
