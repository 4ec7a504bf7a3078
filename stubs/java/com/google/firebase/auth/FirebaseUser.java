/* Stand-in for Firebase Authentication (a sign-in service, not served here): see FirebaseAuth. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseUser {
    private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    final List<AuthCredential> linked = new ArrayList<>();

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return linked.isEmpty();
    }

    /** A "firebase" entry first, then one for each linked provider. */
    public List<UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        data.add(new UserInfo("firebase", uid));
        for (AuthCredential credential : linked) {
            data.add(new UserInfo(credential.getProvider(), credential.account));
        }
        return data;
    }

    /** Fails when another user holds that account already. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        FirebaseUser holder = FirebaseAuth.getInstance().holderOf(credential);
        if (holder != null) {
            return Tasks.forException(new IllegalStateException(
                    "This credential is already associated with a different user account."));
        }
        linked.add(credential);
        return Tasks.forResult(new AuthResult(this));
    }

    /** Fails when no account of that provider is linked. */
    public Task<AuthResult> unlink(String provider) {
        for (AuthCredential credential : linked) {
            if (credential.getProvider().equals(provider)) {
                linked.remove(credential);
                return Tasks.forResult(new AuthResult(this));
            }
        }
        return Tasks.forException(new IllegalStateException("User was not linked to an account with the given provider."));
    }

    public String getEmail() {
        return null;
    }

    public String getPhoneNumber() {
        return null;
    }
}
