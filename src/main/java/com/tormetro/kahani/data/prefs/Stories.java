/*
 * Static registry of story table definitions plus shared request constants. Each entry pairs a
 * table name with a Story whose sample row supplies the column names StoryDbHelper creates; the
 * sample's values are never stored. getAllStories copies the map's values into a new list in the
 * map's iteration order, so callers can change that list without touching the registry.
 */
package com.tormetro.kahani.data.prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Stories {
    public static String BASE_URL = "http://stories-api.example/v3/";
    public static int defaultPage = 1;
    public static int startOffset = 0;
    public static int HTTP_NOT_FOUND = 404, HTTP_OK = 200;
    private static boolean cacheEnabled = true;

    // Table name -> sample row whose keys define the table columns
    public static final HashMap<String, Story> STORIES = new HashMap<String, Story>() {{
        // A new entry's table is made only by StoryDbHelper.onCreate, which runs for a new
        // database or after a version bump.
        put("story", new Story(
                "story",
                " {\n" +
                        "    \"id\": \"629\",\n" +
                        "    \"title\": \"उदास भाभी को जन्नत की सैर करवाई\",\n" +
                        "    \"description\": \"\",\n" +
                        "    \"category\": \"भाबीके कहानियां\",\n" +
                        "    \"read\": \"0\",\n" +
                        "    \"published_date\": \"2016-06-15\",\n" +
                        "    \"read_date\": \"2016-06-15\",\n" +
                        "    \"bookmark\": \"0\",\n" +
                        "    \"views_count\": \"1\",\n" +
                        "    \"comments_count\": \"1\",\n" +
                        "    \"ratings_count\": \"1\",\n" +
                        "    \"ratings\": \"5\"}"
        ));
    }};

    public static List<Story> getAllStories() {
        List<Story> allStories = new ArrayList<>();
        Set<Map.Entry<String, Story>> set = STORIES.entrySet();
        for (Map.Entry<String, Story> entry : set) {
            allStories.add(entry.getValue());
        }
        return allStories;
    }

}
