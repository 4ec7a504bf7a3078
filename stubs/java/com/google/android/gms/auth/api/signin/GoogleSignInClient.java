/* Stand-in for Google Sign-In (a sign-in service, not served here): see GoogleSignIn. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** Asks for an account pick, for the client id the options request a token for. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_PICK_ACCOUNT).putExtra("serverClientId", options.serverClientId);
    }
}
