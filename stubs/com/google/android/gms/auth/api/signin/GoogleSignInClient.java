// Stand-in for Google Sign-In's client (sign-in services are not rebuilt here). The sign-in intent
// asks Google's sign-in activity for an ID token issued to the options' server client id.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(SIGN_IN_ACTION)
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.requestEmail);
    }

    /** The account is held by the sign-in activity, not by this client, so there is nothing to clear here. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
