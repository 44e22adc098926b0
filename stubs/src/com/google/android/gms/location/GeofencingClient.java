/*
 * Stand-in for Play services' geofencing client. The fences are kept for the whole process, as
 * Play services keeps them for the device. It follows Android's LocationManager: when a location
 * puts the device inside a fence it was outside of (or the reverse), the fence's PendingIntent is
 * sent with the transition, as Play services would. Adding needs the fine location permission.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fences are checked only against updates from LocationManager's enabled providers, on the main
 * looper. Each transition goes out as its own Intent that names one fence and carries no
 * triggering location, whereas Play services works from its fused provider and may report several
 * fences in one event.
 */
public class GeofencingClient {
    /** Play services' status code for a missing location permission. */
    private static final int INSUFFICIENT_LOCATION_PERMISSION = 1004;
    private static final Map<String, Fence> sFences = new LinkedHashMap<>();
    private static LocationListener sListener;
    private static LocationManager sManager;
    private final Context mContext;

    private static final class Fence {
        final Geofence geofence;
        final PendingIntent intent;
        Boolean inside;

        Fence(Geofence geofence, PendingIntent intent) {
            this.geofence = geofence;
            this.intent = intent;
        }
    }

    GeofencingClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        if (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new ApiException(new Status(INSUFFICIENT_LOCATION_PERMISSION)));
        }
        Location location = FusedLocationProviderClient.newestKnownLocation(mContext);
        synchronized (sFences) {
            for (Geofence geofence : request.geofences) {
                Fence fence = new Fence(geofence, intent);
                sFences.put(geofence.requestId, fence);
                if (location != null) {
                    fence.inside = isInside(geofence, location);
                    int initial = fence.inside ? GeofencingRequest.INITIAL_TRIGGER_ENTER : GeofencingRequest.INITIAL_TRIGGER_EXIT;
                    if ((request.initialTrigger & initial) != 0) {
                        deliver(fence, fence.inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT);
                    }
                }
            }
            follow();
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (sFences) {
            sFences.keySet().removeAll(requestIds);
            follow();
        }
        return Tasks.forResult(null);
    }

    private static boolean isInside(Geofence geofence, Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(geofence.latitude, geofence.longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= geofence.radius;
    }

    private void deliver(Fence fence, int transition) {
        if ((fence.geofence.transitionTypes & transition) == 0) return;
        Intent event = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS,
                        new ArrayList<>(Collections.singletonList(fence.geofence.requestId)));
        try {
            fence.intent.send(mContext, 0, event);
        } catch (PendingIntent.CanceledException e) {
            sFences.remove(fence.geofence.requestId);
        }
    }

    /** Listens to the LocationManager while there are fences, and stops when there are none. */
    private void follow() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (manager != sManager) {
            // A new LocationManager (a restarted process) has none of the old listener's updates.
            sManager = manager;
            sListener = null;
        }
        if (sFences.isEmpty() && sListener != null) {
            manager.removeUpdates(sListener);
            sListener = null;
        } else if (!sFences.isEmpty() && sListener == null) {
            sListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    synchronized (sFences) {
                        long now = System.currentTimeMillis();
                        for (Fence fence : new ArrayList<>(sFences.values())) {
                            // Expiry is checked only when a location update arrives, so an expired
                            // fence stays until then, while Play services removes a fence once its
                            // expiration time has passed.
                            if (fence.geofence.expiresAt < now) {
                                sFences.remove(fence.geofence.requestId);
                                continue;
                            }
                            boolean inside = isInside(fence.geofence, location);
                            if (fence.inside == null || fence.inside != inside) {
                                fence.inside = inside;
                                // Only enter and exit are ever sent; the dwell transition Play
                                // services reports after the loitering delay is never produced
                                // here.
                                deliver(fence, inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT);
                            }
                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, 0, 0, sListener, Looper.getMainLooper());
            }
        }
    }
}
