/* Stand-in for Firebase Authentication (a sign-in service, not served here): see FirebaseAuth. */
package com.google.firebase.auth;

import android.net.Uri;

/**
 * Keeps only a provider id and uid; display name, phone, email and photo are always null in this
 * stub, whereas Firebase fills them from the provider's profile when it has them.
 */
public class UserInfo {
    private final String providerId;
    private final String uid;

    UserInfo(String providerId, String uid) {
        this.providerId = providerId;
        this.uid = uid;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return null;
    }

    public String getPhoneNumber() {
        return null;
    }

    public String getEmail() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
