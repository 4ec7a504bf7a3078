/*
 * Stand-in for Firebase Authentication (a sign-in service, not served here). It keeps the accounts of
 * this process in memory: anonymous sign-in makes a new user with a fresh uid, a credential (a provider
 * and an account) belongs to at most one user, and signing in with a credential signs in the user that
 * holds it, made if none does. Its tasks are real gms Tasks, whose listeners run on the main thread.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private final List<FirebaseUser> users = new ArrayList<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser();
        users.add(currentUser);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = holderOf(credential);
        if (user == null) {
            user = new FirebaseUser();
            user.linked.add(credential);
            users.add(user);
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public void signOut() {
        currentUser = null;
    }

    synchronized FirebaseUser holderOf(AuthCredential credential) {
        for (FirebaseUser user : users) {
            for (AuthCredential linked : user.linked) {
                if (linked.sameAccount(credential)) {
                    return user;
                }
            }
        }
        return null;
    }
}
