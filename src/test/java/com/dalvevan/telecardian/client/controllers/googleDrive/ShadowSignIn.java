/*
 * Shadows GoogleSignInClient so silent sign-in succeeds with whatever account the test stored in
 * the static field and fails when none is set.
 */
package com.dalvevan.telecardian.client.controllers.googleDrive;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in of Google sign-in (no Play services on the host): silent sign-in answers the account a test set, else fails. */
@Implements(GoogleSignInClient.class)
public class ShadowSignIn {
    /**
     * Static, so it is shared by every shadowed client; DriveJobsTest sets it in setUp and clears
     * it in tearDown.
     */
    public static GoogleSignInAccount account;

    @Implementation
    protected Task<GoogleSignInAccount> silentSignIn() {
        // Both branches return an already completed Task; the failure is an ApiException with
        // status code 4.
        return account != null ? Tasks.forResult(account) : Tasks.forException(new ApiException(new Status(4)));
    }
}
