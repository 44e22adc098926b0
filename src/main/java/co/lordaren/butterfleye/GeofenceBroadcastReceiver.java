/*
 * Turns a geofence event into a map from each triggering geofence's request id to the event's
 * transition type, and hands that map to GeofenceTransitionService. On Android O and later it
 * first creates a notification channel and starts the service in the foreground; earlier versions
 * start it normally. An event with an error is logged and starts nothing.
 */
package co.lordaren.butterfleye;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.HashMap;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "channel_01";

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            Log.e("Geo", "Geofencing error");
            return;
        }
        // Every entry gets the same transition because the event carries only one; a repeated
        // request id keeps a single entry.
        HashMap<String, Integer> geofenceTransitionsMap = new HashMap<>();
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            Log.e("Geo", "Geofences " + geofence.getRequestId() + " transition " + geofencingEvent.getGeofenceTransition());
            geofenceTransitionsMap.put(geofence.getRequestId(), geofencingEvent.getGeofenceTransition());
        }
        Log.e("Geo", "Completed hashMap " + geofenceTransitionsMap);

        Intent intentService = new Intent(context, GeofenceTransitionService.class);
        intentService.putExtra(GeofenceConstants.INTENT_GEOFENCES, geofenceTransitionsMap);
        // A service started with startForegroundService must call startForeground soon after, and
        // from Android O its notification needs a channel, so the channel is created first under
        // CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = context.getResources().getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            context.startForegroundService(intentService);
        } else
            context.startService(intentService);
    }
}
