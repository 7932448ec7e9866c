/*
 * Receives a request's raw reply with its url, or an error code and message.
 */
package com.tormetro.kahani.data.network;

public interface NetworkCallback {
    public void onSuccess(String result, String url);

    public void onError(int ID, String error);
}
