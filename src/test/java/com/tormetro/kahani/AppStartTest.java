/*
 * Launches LoginActivity on a clean install and checks two startup effects: the subscription to
 * the "subscribe" push topic, and the first-run form for setting a password.
 */
package com.tormetro.kahani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.tormetro.kahani.pages.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherAsksToSetPasswordAndAppSubscribesToPush() {
        // setup() drives the activity through create, start and resume, so the checks see the
        // resumed screen.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertTrue(FirebaseMessaging.getInstance().isSubscribed("subscribe"));
        assertEquals("Set Your Password", ((TextView) activity.findViewById(R.id.txt_msg)).getText().toString());
        // With no stored password there is nothing old to check, so the old-password field is
        // hidden and the confirmation field is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.ed_old).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ed_confirm).getVisibility());
        // On first run the extra button offers Cancel; LoginTest checks that it skips to the
        // stories.
        assertEquals("Cancel", ((TextView) activity.findViewById(R.id.btn_extra)).getText().toString());
    }
}
