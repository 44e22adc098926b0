/*
 * Stand-in for Play services' fused location client: the last location is the newest one that
 * Android's LocationManager knows from any enabled provider (null when none is known).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final Context mContext;

    FusedLocationProviderClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(newestKnownLocation(mContext));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    static Location newestKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
