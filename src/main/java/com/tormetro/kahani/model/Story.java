/*
 * Turns story JSON into Story objects and keeps each source object's text in rawJson.
 * parseStoriesWithCache takes a map keyed by story id and, for any id found there, builds the
 * story from the mapped object instead of the array entry.
 */
package com.tormetro.kahani.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Story {
	public String id, title, publishedDate, description, readDate, rawJson;
	public int commentsCount, viewsCount, ratingsCount;
	public double ratings;
	public boolean bookmarked;

	public Story(JSONObject object) {

		try {
			this.id = object.optString("id");
			this.title = object.optString("title");
			this.publishedDate = object.optString("published_date");
			this.commentsCount = object.optInt("comments_count");
			this.viewsCount = object.optInt("views_count");
			// optDouble yields NaN, not 0, when ratings is missing or not numeric.
			this.ratings = object.optDouble("ratings");
			this.description = object.optString("description");
			this.ratingsCount = object.optInt("ratings_count");
			// bookmarked is true only when bookmark reads as the string "1"; optString also turns
			// a numeric 1 into "1".
			this.bookmarked = object.optString("bookmark").equals("1");
			this.readDate = object.optString("read_date");

			// The source object is kept as text, so the full record, including keys not mapped to
			// fields, can be rebuilt later.
			this.rawJson = object.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static List<Story> parseStories(JSONArray array) {

		List<Story> list = new ArrayList<>();
		try {

			for (int i = 0; i < array.length(); i++) {
				list.add(new Story(array.getJSONObject(i)));
			}

		} catch (Exception e) {
			// A non-object element throws and ends the loop; stories parsed before it are still
			// returned.
			e.printStackTrace();
		}

		return list;
	}

	public static List<Story> parseStoriesWithCache(JSONArray array, HashMap<String, JSONObject> map) {

		List<Story> list = new ArrayList<>();
		try {

			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				// A cache hit replaces the array entry entirely. Example: an array item with id 7,
				// where the map holds key "7", builds the story from the map's object.
				if (map.containsKey(obj.optString("id"))) {
					list.add(new Story(map.get(obj.optString("id"))));
				} else {
					list.add(new Story(obj));
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

}
