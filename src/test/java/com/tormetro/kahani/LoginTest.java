/*
 * Tests LoginActivity's password lock, which keeps the password in default shared preferences
 * under "pass". submit fills the three fields and taps submit, message reads the heading, and
 * opened reads the class of the next started activity. The tests cover setting a password and
 * logging in, skipping on first start, and changing the password.
 */
package com.tormetro.kahani;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tormetro.kahani.pages.LoginActivity;
import com.tormetro.kahani.pages.StoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The password lock.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own freshly
     * started activity.
     */
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

    /**
     * All three fields are set on every call, hidden ones included, so an earlier value never
     * carries over into the next submit.
     */
    void submit(String old, String pass, String confirm) {
        ((EditText) activity.findViewById(R.id.ed_old)).setText(old);
        ((EditText) activity.findViewById(R.id.ed_pass)).setText(pass);
        ((EditText) activity.findViewById(R.id.ed_confirm)).setText(confirm);
        activity.findViewById(R.id.btn_submit).performClick();
    }

    String message() {
        return ((TextView) activity.findViewById(R.id.txt_msg)).getText().toString();
    }

    String opened() {
        // Takes the next intent off Robolectric's queue of started activities; if none was
        // started, this throws NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void passwordIsSetThenOpensTheStories() {
        // Errors before a password exists appear as toasts; a matching pair is saved and the form
        // switches to Log In.
        submit("", "", "");
        assertEquals("Password field empty", ShadowToast.getTextOfLatestToast());
        submit("", "1234", "1243");
        assertEquals("Password not matched", ShadowToast.getTextOfLatestToast());
        submit("", "1234", "1234");
        assertEquals("1234", PreferenceManager.getDefaultSharedPreferences(activity).getString("pass", ""));
        assertEquals("Log In", message());

        // A wrong login password clears the field and shows the error as its hint instead of a
        // toast.
        submit("", "4321", "");
        EditText pass = (EditText) activity.findViewById(R.id.ed_pass);
        assertEquals("", pass.getText().toString());
        assertEquals("Wrong Password", pass.getHint().toString());
        submit("", "1234", "");
        assertEquals(StoryActivity.class.getName(), opened());
    }

    @Test
    public void cancelOnFirstStartOpensTheStories() {
        activity.findViewById(R.id.btn_extra).performClick();
        assertEquals(StoryActivity.class.getName(), opened());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("pass", ""));
    }

    @Test
    public void changePasswordChecksTheOldOneAndTheConfirmation() {
        submit("", "1234", "1234");
        // Once a password exists, the extra button switches the form into update mode.
        activity.findViewById(R.id.btn_extra).performClick();
        assertEquals("Update Password", message());
        submit("9999", "5678", "5678");
        // A wrong old password is reported in the old-password hint and leaves the stored value
        // unchanged.
        assertEquals("Wrong old password", ((EditText) activity.findViewById(R.id.ed_old)).getHint().toString());
        submit("1234", "5678", "5687");
        // A mismatched confirmation also keeps the old password.
        assertEquals("1234", PreferenceManager.getDefaultSharedPreferences(activity).getString("pass", ""));
        submit("1234", "", "");
        assertEquals("Password field empty", ShadowToast.getTextOfLatestToast());
        assertEquals("1234", PreferenceManager.getDefaultSharedPreferences(activity).getString("pass", ""));
        submit("1234", "5678", "5678");
        // Only a correct old password with a matching new pair replaces the stored password and
        // returns the form to Log In.
        assertEquals("5678", PreferenceManager.getDefaultSharedPreferences(activity).getString("pass", ""));
        assertEquals("Log In", message());
    }
}
