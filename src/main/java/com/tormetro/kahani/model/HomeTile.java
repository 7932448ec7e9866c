/*
 * Builds home-screen tile models from a JSON config whose home array holds one object per tile.
 */
package com.tormetro.kahani.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeTile {
	public String title, type, color, url, data;
	public int height;
	/**
	 * Holds whatever JSON value sits under values, or null when the key is absent.
	 */
	public Object values;

	public HomeTile(JSONObject json) {
		// optString and optInt return an empty string or 0 for missing keys, so no field here is
		// null except values.
		this.title = json.optString("title");
		this.type = json.optString("type");
		this.color = json.optString("color");
		this.url = json.optString("url");
		this.data = json.optString("data");
		this.height = json.optInt("height");
		this.values = json.opt("values");
	}

	public static List<HomeTile> parseConfig(String jsonStr) {

		List<HomeTile> list = new ArrayList<>();
		Log.d("Config", jsonStr);
		try {
			JSONObject rootObject = new JSONObject(jsonStr);
			JSONArray array = rootObject.getJSONArray("home");

			for (int i = 0; i < array.length(); i++) {
				list.add(new HomeTile(array.getJSONObject(i)));
			}

		} catch (Exception e) {
			// Any parse failure, including a missing home array, is only printed; the list
			// returned holds the tiles read so far, possibly none.
			e.printStackTrace();
		}

		return list;
	}
}
