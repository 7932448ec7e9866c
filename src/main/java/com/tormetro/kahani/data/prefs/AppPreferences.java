/*
 * Thin wrapper over the default shared preferences with fixed fallbacks: a missing string reads as
 * empty and a missing boolean reads as true. Writes use commit, so they are saved before the call
 * returns, and putString returns this for chaining.
 */
package com.tormetro.kahani.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {
    Context context;
    SharedPreferences prefs;

    public AppPreferences(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public AppPreferences putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
        return this;
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, true);  // everything is true by default;
    }

    public boolean putBoolean(String key, boolean value) {
        return prefs.edit().putBoolean(key, value).commit();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }
}
