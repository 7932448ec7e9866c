package com.tormetro.kahani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.tormetro.kahani.pages.LoginActivity;
import com.tormetro.kahani.pages.StoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start here: Robolectric is its host. Starts the stories API stand-in on a free
 * loopback port and points Stories.BASE_URL at it, opens the launcher, LoginActivity, with
 * MainApplication created from the manifest, and prints what the screen shows. With
 * -Dpassword=... it sets that password, logs in and prints the home screen. Run with
 * mvn test -Dtest=StartApp (see README); the test suite leaves it out.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Stories API stand-in at " + com.tormetro.kahani.data.prefs.Stories.BASE_URL);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        print(login);
        String password = System.getProperty("password");
        if (password == null)
            return;
        for (int i = 0; i < 2; i++) {
            ((EditText) login.findViewById(R.id.ed_pass)).setText(password);
            ((EditText) login.findViewById(R.id.ed_confirm)).setText(password);
            login.findViewById(R.id.btn_submit).performClick();
        }
        Intent next = shadowOf(login).getNextStartedActivity();
        StoryActivity home = Robolectric.buildActivity(StoryActivity.class, next).setup().get();
        layoutTall(HomeTest.homeList(home));
        print(home);
    }

    static void print(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        layoutTall(screen);
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : texts(screen))
            if (!text.isEmpty())
                System.out.println(text);
    }
}
