/*
 * Shows framework Preferences inside a support-library Fragment. addPreferences creates a
 * PreferenceManager and inflates XML into a PreferenceScreen through reflection, and onCreateView
 * binds that screen to a plain ListView. addPreferences must run before onCreateView or
 * findPreference, because both dereference preferenceScreen, which stays null until the first
 * inflation.
 */
package com.tormetro.kahani.pages;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support Fragment that shows framework Preferences inflated from an XML resource, as a
 * PreferenceFragment does for framework fragments. A tap on a row reaches the Preference's click
 * listener.
 */
public class PreferenceHostFragment extends Fragment {

    /**
     * Created once by the first addPreferences call and reused by later calls.
     */
    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;

    public void addPreferences(int xmlRes) {
        try {
            // PreferenceManager's constructor and inflater are hidden from apps.
            if (preferenceManager == null) {
                Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
                constructor.setAccessible(true);
                // getActivity() must already be non-null here and in the inflate call, so this
                // only works once the fragment is attached.
                preferenceManager = constructor.newInstance(getActivity(), 100);
            }
            Method inflate = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class);
            inflate.setAccessible(true);
            // The existing screen is passed back as the root argument and the call's result
            // replaces it, so repeated calls keep working on one screen.
            preferenceScreen = (PreferenceScreen) inflate.invoke(preferenceManager, getActivity(), xmlRes, preferenceScreen);
        } catch (Exception e) {
            // Any reflective failure becomes an unchecked exception at the caller rather than
            // leaving the screen null.
            throw new RuntimeException("Cannot inflate preferences", e);
        }
    }

    public Preference findPreference(CharSequence key) {
        // Throws NullPointerException if no XML has been inflated yet.
        return preferenceScreen.findPreference(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // bind gives the list its adapter and routes row taps to the Preferences.
        preferenceScreen.bind(listView);
        return listView;
    }
}
