/* Stand-in for the Facebook login SDK (a sign-in service, not served here): see LoginManager. */
package com.facebook;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
