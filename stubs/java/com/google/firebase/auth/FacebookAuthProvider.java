/* Stand-in for Firebase Authentication (a sign-in service, not served here): see FirebaseAuth. */
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", accessToken);
    }
}
