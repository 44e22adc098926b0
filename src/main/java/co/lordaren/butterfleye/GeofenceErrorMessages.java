package co.lordaren.butterfleye;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;

/**
 * Readable text for a failure of the geofencing API.
 */
class GeofenceErrorMessages {

    private GeofenceErrorMessages() {
    }

    static String getErrorString(Context context, Exception e) {
        if (e instanceof ApiException) {
            switch (((ApiException) e).getStatusCode()) {
                case 1000:
                    return "Geofence service is not available now. Location may be turned off.";
                case 1001:
                    return "Your app has registered too many geofences.";
                case 1002:
                    return "You have provided too many PendingIntents to the addGeofences() call.";
                case 1004:
                    return context.getString(R.string.insufficient_permissions);
            }
        }
        return "Unknown geofence error: " + (e == null ? "none" : e.getMessage());
    }
}
