/*
 * Runs HTTP requests off the main thread and reports the reply to a NetworkCallback. postRequest
 * starts an AsyncTask whose background step calls NetworkUtils. On completion, on the main thread,
 * it checks that the reply parses as a JSON object or array and then calls onSuccess or onError.
 * The request is always posted to Stories.BASE_URL, and onSuccess receives the url stored by the
 * latest postRequest call.
 */
package com.tormetro.kahani.data.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tormetro.kahani.data.prefs.AppPreferences;
import com.tormetro.kahani.data.prefs.Stories;
import com.tormetro.kahani.other.Analytics;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApiClient {
    static int TIMEOUT_MS = 10000 * 6; // 60 seconds
    NetworkCallback callback = null;
    Context context;
    AppPreferences preferences;
    String url = "";

    public ApiClient(Context context, NetworkCallback callback) {
        this.context = context;
        this.callback = callback;
        preferences = new AppPreferences(context);
    }

    public void postRequest(String url, HashMap<String, String> keyValues) {
        this.url = url;
        Log.d("post", "httpPostRequest: key = " + keyValues.toString());
        // Type 2 selects the POST branch, so no key is passed.
        new RequestTask(url, null, keyValues, 2).execute();
    }

    class RequestTask extends AsyncTask<Void, Void, String> {
        String key = null, url;
        HashMap<String, String> params = null;
        int requestType = 1;

        public RequestTask(String url, String key, HashMap<String, String> keyValues, int requestType) {
            this.requestType = requestType;
            this.params = keyValues;
            this.key = key;
            this.url = url;
        }

        @Override
        protected String doInBackground(Void... params) {
            return request(params);
        }

        /**
         * Type 2 posts params to Stories.BASE_URL; any other type with a key requests that key,
         * with params if they are present. With neither, the response stays empty, which fails to
         * parse and ends in onError with HTTP_GONE.
         */
        protected String request(Void... params) {
            String response = "";
            NetworkUtils httpRequest = new NetworkUtils(context);
            if (requestType == 2) {
                response = httpRequest.post(Stories.BASE_URL, this.params);
            } else if (key != null) {
                if (this.params != null) {
                    response = httpRequest.request(key, this.params);
                } else {
                    response = httpRequest.request(key);
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }

        protected void handleResponse(String result) {
            super.onPostExecute(result);
            try {
                // nextValue reads only the first value, so a reply that parses to a bare number,
                // string or literal, such as 42, is reported with HTTP_CREATED. Parse exceptions
                // are reported with HTTP_GONE instead.
                Object json = new JSONTokener(result).nextValue();

                boolean success = false;
                if ((json instanceof JSONObject || json instanceof JSONArray)) {
                    success = true;
                }
                Analytics.logInfo("MydataQuery, success = " + success + " size = " + result.length());
                if (callback != null) {
                    if (success) {
                        callback.onSuccess(result, url);
                    } else {
                        callback.onError(HttpURLConnection.HTTP_CREATED, "Data Failed to get from server");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onError(HttpURLConnection.HTTP_GONE, "Error in server connection");
                }
            }
        }

    }

}
