/*
 * Holds one FirebaseUser in a static field, so every instance reads and writes the same user.
 */
package com.dorvavan.onitsuyo;

import com.google.firebase.auth.FirebaseUser;

public class FireBaseUserBean {
    private static  FirebaseUser mFirebaseUser;

    public FirebaseUser getmFirebaseUser() {
        return mFirebaseUser;
    }

    public void setmFirebaseUser(FirebaseUser mFirebaseUser) {
        this.mFirebaseUser = mFirebaseUser;
    }
}
