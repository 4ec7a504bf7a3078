/* Stand-in for the Facebook login SDK (a sign-in service, not served here): see LoginManager. */
package com.facebook;

import android.content.Intent;

/** Receives the login activity's results; no login is started here, so none are its own. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
