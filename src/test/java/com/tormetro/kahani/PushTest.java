package com.tormetro.kahani;

import static org.junit.Assert.assertEquals;

import com.google.firebase.iid.FirebaseInstanceId;
import com.tormetro.kahani.helpers.FirebaseInstanceIDService;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Push: the token sent to the server (J14).
 */
public class PushTest extends AppTestBase {

    @Test
    public void refreshedTokenIsSentToTheServer() throws Exception {
        Robolectric.setupService(FirebaseInstanceIDService.class).onTokenRefresh();
        await(() -> server.getTokens().size() == 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.getTokens().get(0));
    }
}
