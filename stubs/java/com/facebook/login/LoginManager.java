/*
 * Stand-in for the Facebook login SDK (a sign-in service, not served here): it holds no session, so
 * logging out and unregistering a callback only log.
 */
package com.facebook.login;

import android.util.Log;

import com.facebook.CallbackManager;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        Log.d("LoginManager", "logOut");
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        Log.d("LoginManager", "unregisterCallback");
    }
}
