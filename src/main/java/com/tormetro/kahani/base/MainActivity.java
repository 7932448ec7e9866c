/*
 * Base activity that holds shared toolbar, menu and toast behavior for the screens that extend it.
 * A subclass passes its toolbar to setupToolbar so the action bar, the main menu and the home
 * handling here take effect.
 */
package com.tormetro.kahani.base;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.tormetro.kahani.R;

public class MainActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle sis, PersistableBundle pers) {
        super.onCreate(sis, pers);
    }

    public void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The home button closes this activity instead of going to a parent screen; any other item
        // gets the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void showToast(String s) {
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }
}
