/*
 * Stand-in for Firebase's instance id: the push token is a random id made on this device,
 * replaced by a new one at each refresh.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String mToken = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        return mToken;
    }

    synchronized void refresh() {
        mToken = UUID.randomUUID().toString();
    }
}
