/*
 * Settings screen built from the R.xml.pref preferences, with two clickable entries set up in
 * onCreate. The version entry shows the app version in its title and opens the store page when
 * tapped. The clear entry asks for confirmation and then deletes every row of the story table.
 */
package com.tormetro.kahani.pages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;

import com.tormetro.kahani.R;
import com.tormetro.kahani.data.StoryDbHelper;
import com.tormetro.kahani.data.prefs.AppPreferences;
import com.tormetro.kahani.other.Analytics;

public class SettingsFragment extends PreferenceHostFragment {

    AppPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be added before findPreference can return the version and clear
        // entries.
        setHasOptionsMenu(true);

        ((StoryActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        addPreferences(R.xml.pref);
        prefs = new AppPreferences(getActivity());

        Preference version = findPreference("pref_version");
        version.setTitle("Version - " + Analytics.getVersion(getActivity()));
        version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Analytics.openStorePage(getActivity());
                return true;
            }
        });

        findPreference("pref_clear").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Do you want to clear all data???")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Only the story table is cleared; the settings in AppPreferences,
                                // such as the saved user name, are not changed.
                                new StoryDbHelper(getActivity()).deleteAll("story");
                            }
                        })
                        .setNegativeButton("No", null).show();

                // Returning true marks the click as handled.
                return true;
            }
        });
    }

}
