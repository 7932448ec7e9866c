/*
 * Models messages made of a name, a text and a creation time, read from JSON objects or built
 * locally with an empty time.
 */
package com.tormetro.kahani.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Message {
	public String name, message, created;

	public Message(JSONObject obj) {
		this.name = obj.optString("name");
		this.message = obj.optString("message");
		this.created = obj.optString("created");
	}

	public Message(String name, String message) {
		this.name = name;
		this.message = message;
		// created is set to an empty string, matching what optString gives for a missing key.
		this.created = "";
	}

	public static List<Message> parseMessages(JSONArray array) {

		List<Message> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			// Entries are read in array order, one message per element.
			list.add(new Message(array.optJSONObject(i)));
		}

		return list;
	}

}
