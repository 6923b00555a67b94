/*
 * Shadows GoogleAccountCredential so it hands out a token while ShadowSignIn has an account and
 * fails with IOException otherwise, just as sign-in does.
 */
package com.dalvevan.telecardian.client.controllers.googleDrive;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/** Stand-in of the OAuth token service behind GoogleAccountCredential: a token while an account is signed in. */
@Implements(GoogleAccountCredential.class)
public class ShadowCredential {
    /**
     * Once DriveJobsTest.tearDown clears ShadowSignIn.account, Drive requests fail here too, so no
     * test inherits a signed-in state.
     */
    @Implementation
    protected String getToken() throws IOException {
        if (ShadowSignIn.account == null) throw new IOException("not signed in");
        return "token";
    }
}
