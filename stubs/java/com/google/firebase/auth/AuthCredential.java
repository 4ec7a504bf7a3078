/* Stand-in for Firebase Authentication (a sign-in service, not served here): see FirebaseAuth. */
package com.google.firebase.auth;

/** An account of a provider, named by the token the provider gave for it. */
public class AuthCredential {
    private final String provider;
    final String account;

    AuthCredential(String provider, String account) {
        this.provider = provider;
        this.account = account;
    }

    public String getProvider() {
        return provider;
    }

    boolean sameAccount(AuthCredential other) {
        return provider.equals(other.provider) && account.equals(other.account);
    }
}
