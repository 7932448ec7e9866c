/*
 * Sends HTTP requests over HttpURLConnection and returns the response body as a UTF-8 string, or
 * "" on any failure. post and both request overloads funnel into send. post hands send a
 * form-encoded body, and a non-null body switches the connection to POST. request appends the
 * encoded map to the URL and passes a null body, so the connection keeps its default GET. encode
 * builds the key=value pairs for both paths. isConnected is a separate static check of the
 * device's active network and shares no state with the request methods.
 */
package com.tormetro.kahani.data.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tormetro.kahani.other.Analytics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain HTTP over HttpURLConnection. Every call returns the response body, or "" when the request
 * fails, so that ApiClient reports its error.
 */
public class NetworkUtils {
    Context context;

    public NetworkUtils(Context context) {
        this.context = context;
    }

    /**
     * Sends the map as a form-encoded POST body.
     */
    public String post(String url, HashMap<String, String> params) {
        try {
            // Example: {"page":"2"} is posted as the body "page=2". An encoding failure here
            // returns "" without the log entry that send writes.
            return send(url, encode(params));
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * A GET of the URL exactly as given, with no query added.
     */
    public String request(String key) {
        return send(key, null);
    }

    /**
     * A GET with the map as the query string.
     */
    public String request(String key, HashMap<String, String> params) {
        try {
            return send(key + (key.contains("?") ? "&" : "?") + encode(params), null);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private String send(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(ApiClient.TIMEOUT_MS);
            connection.setReadTimeout(ApiClient.TIMEOUT_MS);
            // The test is null, not emptiness: post with an empty map sends "" and still makes a
            // zero-byte POST.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The body must be written before getInputStream, which is the call that sends the
                // request and reads the status.
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // An HTTP error status throws here and gives "".
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Chunks of up to 8192 bytes are collected until read returns -1, and the bytes are
            // decoded only once at the end. A multi-byte UTF-8 character split across two chunks
            // is therefore never decoded in halves.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            // For GETs the logged URL includes the encoded query string.
            Analytics.logError("NetworkUtils, " + url + " failed: " + e);
            return "";
        } finally {
            // Runs on success and on failure alike; connection is still null only when building
            // the URL or opening it threw.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Pairs come out in HashMap iteration order, not insertion order. A null value becomes the
     * text "null". URLEncoder turns spaces into '+', so {"q":"a b"} gives "q=a+b".
     */
    private static String encode(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0)
                builder.append('&');
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return builder.toString();
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
