/*
 * Stand-in for Firebase's RemoteMessage: the sender and the data of one push, read from the
 * extras of the Intent that delivered it.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String mFrom;
    private final Map<String, String> mData = new HashMap<>();

    RemoteMessage(Bundle extras) {
        String from = null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!(value instanceof String)) continue;
                if (key.equals("from")) from = (String) value;
                else mData.put(key, (String) value);
            }
        }
        mFrom = from;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
