package storiesapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the stories API server (Stories.BASE_URL), which cannot be had here. Plain JDK HTTP
 * on loopback; the stories, categories, comments and ads are loaded from a data file at start and
 * kept in memory, and every answer is computed from them and from what the app has posted.
 * Start it alone with its port as the first argument (0 picks a free one) and the data file as
 * the optional second; point the app at it by setting Stories.BASE_URL to
 * http://127.0.0.1:PORT/v3/.
 */
public class StoriesApiServer {
    public static final String DATA_FILE = "stubs/storiesapi/stories.json";
    static final String[] FIELDS = {"id", "title", "category", "published_date", "views_count",
            "comments_count", "ratings", "ratings_count"};

    final JSONObject data;
    final List<JSONObject> stories = new ArrayList<>();
    final Map<String, String> categoryNames = new HashMap<>();
    final Map<String, List<JSONObject>> comments = new HashMap<>();
    final List<String> tokens = new ArrayList<>();
    final File dataDir;
    HttpServer server;

    public StoriesApiServer(File dataFile) throws IOException, JSONException {
        dataDir = dataFile.getParentFile();
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONArray categories = data.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            categoryNames.put(categories.getJSONObject(i).getString("id"), categories.getJSONObject(i).getString("name"));
        }
        JSONArray list = data.getJSONArray("stories");
        for (int i = 0; i < list.length(); i++) {
            JSONObject story = list.getJSONObject(i);
            List<JSONObject> storyComments = new ArrayList<>();
            JSONArray given = story.optJSONArray("comments");
            for (int j = 0; given != null && j < given.length(); j++) {
                storyComments.add(given.getJSONObject(j));
            }
            story.remove("comments");
            story.put("comments_count", storyComments.size());
            comments.put(story.getString("id"), storyComments);
            stories.add(story);
        }
    }

    /**
     * Listens on 127.0.0.1 at the port (0 picks a free one) and returns the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v3/", this::handleApi);
        server.createContext("/img/", this::handleImage);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> getTokens() {
        return new ArrayList<>(tokens);
    }

    void handleApi(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            synchronized (this) {
                body = answer(form, host);
            }
            if (body == null) {
                status = 404;
                body = "not found";
            }
        } catch (Exception e) {
            status = 400;
            body = "bad request: " + e.getMessage();
        }
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    void handleImage(HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        File file = new File(dataDir, name);
        if (name.endsWith(".png") && file.isFile())
            send(exchange, 200, Files.readAllBytes(file.toPath()), "image/png");
        else
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    /**
     * The answer to one posted form, or null for an unknown story id.
     */
    String answer(Map<String, String> form, String host) throws JSONException {
        String action = String.valueOf(form.get("action"));
        // The story named by the form's key, for the actions that carry one.
        JSONObject story = find(storyId(form.get("key")));
        if (story == null && action.matches("post_(comment|view|rate)"))
            return status(404, "Story not found").toString();
        switch (action) {
            case "config":
                return config(host).toString();
            case "get_kathas":
                if (form.containsKey("id")) {
                    story = find(form.get("id"));
                    return story == null ? null : summary(story).put("description", story.optString("description")).toString();
                }
                List<JSONObject> summaries = new ArrayList<>();
                for (JSONObject found : filter(form.get("category"), form.get("filter")))
                    summaries.add(summary(found));
                return page(summaries, form).toString();
            case "get_comments": {
                List<JSONObject> list = new ArrayList<>();
                if (story != null) {
                    // Kept oldest first, answered newest first.
                    List<JSONObject> kept = comments.get(story.getString("id"));
                    for (int i = kept.size() - 1; i >= 0; i--)
                        list.add(kept.get(i));
                }
                return page(list, form).toString();
            }
            case "post_comment": {
                String name = trim(form.get("name")), message = trim(form.get("message"));
                if (name.isEmpty() || message.isEmpty())
                    return status(422, "Name and message are required").toString();
                comments.get(story.getString("id")).add(new JSONObject().put("name", name).put("message", message)
                        .put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime())));
                story.put("comments_count", story.getInt("comments_count") + 1);
                return status(200, "Comment posted").toString();
            }
            case "post_view": {
                story.put("views_count", story.getInt("views_count") + 1);
                return status(200, "Viewed").put("views_count", story.getInt("views_count")).toString();
            }
            case "post_rate": {
                double rating = Double.parseDouble(form.get("ratings"));
                int count = story.getInt("ratings_count");
                story.put("ratings", (story.getDouble("ratings") * count + rating) / (count + 1));
                story.put("ratings_count", count + 1);
                return status(200, "Rated").put("ratings", story.getDouble("ratings")).put("ratings_count", count + 1).toString();
            }
            case "post_token":
                if (trim(form.get("token")).isEmpty())
                    return status(422, "Token is required").toString();
                tokens.add(form.get("token"));
                return status(200, "Token saved").toString();
            default:
                return status(400, "Unknown action " + action).toString();
        }
    }

    /**
     * The home tiles of the data file, in its order, filled from the stories and categories.
     */
    JSONObject config(String host) throws JSONException {
        String image = host + "/img/placeholder.png";
        JSONArray home = new JSONArray();
        JSONArray tiles = data.getJSONArray("home");
        for (int i = 0; i < tiles.length(); i++) {
            JSONObject given = tiles.getJSONObject(i);
            String type = given.getString("type");
            JSONObject tile = new JSONObject().put("title", given.optString("title")).put("type", type)
                    .put("color", given.optString("color")).put("url", given.optString("url"))
                    .put("data", "").put("height", given.optInt("height"));
            if (given.has("filter"))
                tile.put("url", host + "/v3/?filter=" + given.getString("filter"));
            if (type.equals("storyofday")) {
                // The story of the day changes daily, in turn through all stories.
                List<JSONObject> all = filter(null, null);
                tile.put("values", summary(all.get(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % all.size())));
            } else if (type.equals("categories")) {
                JSONArray categories = new JSONArray();
                for (int j = 0; j < data.getJSONArray("categories").length(); j++) {
                    JSONObject category = data.getJSONArray("categories").getJSONObject(j);
                    categories.put(new JSONObject().put("id", category.getString("id"))
                            .put("name", category.getString("name")).put("img", image));
                }
                tile.put("values", categories);
            } else if (type.equals("list")) {
                JSONArray values = new JSONArray();
                List<JSONObject> stories = filter(null, given.getString("filter"));
                for (JSONObject story : stories.subList(0, Math.min(5, stories.size()))) {
                    values.put(summary(story));
                }
                tile.put("values", values);
            } else if (type.equals("ads")) {
                tile.put("data", image);
            }
            home.put(tile);
        }
        JSONObject topAd = new JSONObject(data.getJSONObject("top_ad").toString()).put("image", image);
        JSONObject bottomAd = new JSONObject(data.getJSONObject("bottom_ad").toString())
                .put("image", "<img src='" + image + "' width='100%'/>");
        return new JSONObject().put("home", home).put("app_active", data.getInt("app_active"))
                .put("chat_url", data.getString("chat_url")).put("top_ad", topAd).put("bottom_ad", bottomAd);
    }

    /**
     * Stories of a category id and filter, newest first. latest, an absent filter, "0" and "null"
     * mean all; popular has 1000 views or more; top_rated a rating of 4 or more.
     */
    List<JSONObject> filter(String category, String filter) {
        List<JSONObject> list = new ArrayList<>();
        boolean all = filter == null || filter.equals("0") || filter.equals("null") || filter.equals("latest");
        for (JSONObject story : stories) {
            if ((all || filter.equals("popular") && story.optInt("views_count") >= 1000
                    || filter.equals("top_rated") && story.optDouble("ratings") >= 4)
                    && (category == null || category.equals("0") || category.equals("null") || category.equals(story.optString("category"))))
                list.add(story);
        }
        list.sort((a, b) -> b.optString("published_date").compareTo(a.optString("published_date")) != 0
                ? b.optString("published_date").compareTo(a.optString("published_date"))
                : b.optInt("id") - a.optInt("id"));
        return list;
    }

    static JSONArray page(List<JSONObject> list, Map<String, String> form) {
        int start = form.containsKey("start") ? Integer.parseInt(form.get("start")) : 0;
        int limit = form.containsKey("limit") ? Integer.parseInt(form.get("limit")) : 10;
        JSONArray array = new JSONArray();
        for (int i = start; i < list.size() && i < start + limit; i++) {
            array.put(list.get(i));
        }
        return array;
    }

    /**
     * A story as the app's story table holds it, less its description; category as its name.
     */
    JSONObject summary(JSONObject story) throws JSONException {
        JSONObject json = new JSONObject();
        for (String field : FIELDS) {
            json.put(field, String.valueOf(story.get(field)));
        }
        json.put("category", categoryNames.get(story.getString("category")));
        return json;
    }

    JSONObject find(String id) throws JSONException {
        for (JSONObject story : stories) {
            if (story.getString("id").equals(id))
                return story;
        }
        return null;
    }

    /**
     * The story id from a key made as package + "-Katha-" + id.
     */
    static String storyId(String key) {
        return key == null ? null : key.substring(key.lastIndexOf("-Katha-") + 7);
    }

    static JSONObject status(int code, String message) throws JSONException {
        return new JSONObject().put("status_code", code).put("message", message);
    }

    static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StoriesApiServer server = new StoriesApiServer(new File(args.length > 1 ? args[1] : DATA_FILE));
        System.out.println("Stories API stand-in on http://127.0.0.1:" + server.start(port) + "/v3/");
    }
}
