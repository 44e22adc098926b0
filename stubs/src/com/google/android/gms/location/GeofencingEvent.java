/*
 * Stand-in for Play services' GeofencingEvent: the transition and the fences that GeofencingClient
 * put in the Intent it delivered.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";
    /** Set instead of the fences when geofencing failed, e.g. once location was switched off. */
    static final String EXTRA_ERROR_CODE = "com.google.android.location.intent.extra.error_code";

    private final int mTransition;
    private final int mErrorCode;
    private final List<Geofence> mGeofences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        mTransition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        mErrorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            for (String id : ids) {
                mGeofences.add(new Geofence.Builder().setRequestId(id).setCircularRegion(0, 0, 1).build());
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return mErrorCode != -1;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mGeofences;
    }
}
