/*
 * Runs as a started service that switches camera privacy mode on or off after geofence
 * transitions, sending each change to a backend through Volley and checking it before telling the
 * user. onStartCommand turns each camera's transition into a desired mode stored in mCameras. Each
 * camera then passes through a chain: a PUT to privacy, a delayed GET of the status to check it,
 * and a PUT recording an entry or exit event, with the callback methods starting each next step.
 * Any failed step goes to retry, which restarts the chain at the PUT and uses one counter shared
 * by all cameras. Each finished camera raises a notification and is removed from mCameras, and the
 * service stops once the map is empty, after too many retries, or when a three-minute timer fires.
 */
package co.lordaren.butterfleye;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.Geofence;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceTransitionService extends Service implements BFGeofenceServiceCallback {
    private static final String TAG = GeofenceActivity.class.getSimpleName() + "**";
    private static final String CHANNEL_ID = "channel_01";
    private static final String REQUEST_TAG = "GEOFENCE";
    /**
     * Set in onCreate from the app_url preference, falling back to the api_base_url resource.
     * Paths such as privacy are appended directly, so the stored value must end with its
     * separator.
     */
    private String ApiBaseUrl;

    private final IBinder mBinder = new LocalBinder(); // Binder given to clients
    private RequestQueue mRequestQueue;
    /**
     * Read once in onCreate from default preferences; an absent token becomes the empty string,
     * not null, and is sent unchanged in every request.
     */
    private String mToken = "";
    /**
     * Points at this service itself; onDestroy sets it to null so that Volley responses arriving
     * after destruction no longer move the chain forward.
     */
    private BFGeofenceServiceCallback mGeofenceSettingCallBack;
    /**
     * Delayed sends, validations, retries and the stop timer all run through this handler, on the
     * thread that created the service.
     */
    private Handler mHandler = new Handler();
    /**
     * Fallback stop, posted by onCreate and posted again by onStartCommand; it ends the service
     * even if some camera never completes its chain.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };
    /**
     * Counts retries for all cameras together and is never reset. With mRetryLimit at 3, retries
     * one to three still send, and the fourth retry anywhere in the service's life makes
     * updatePrivacyMode stop the service instead.
     */
    private int mRetryCount = 0;
    private int mRetryLimit = 3;

    /**
     * Pending cameras keyed by camera id, holding the desired privacy mode: true after entering,
     * false after exiting, null for any other transition. It persists across start commands and
     * shrinks only in onGeofenceTimelineAdded.
     */
    private HashMap<String, Boolean> mCameras = new HashMap<>();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive the LocalBinder and can call the public request methods directly.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ApiBaseUrl = getSharedPreferences("app_url", Context.MODE_PRIVATE).getString("app_url", getString(R.string.api_base_url));

        mRequestQueue = Volley.newRequestQueue(this);
        mToken = getTokenString();
        mGeofenceSettingCallBack = this;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Notification notification =
                    new Notification.Builder(this, CHANNEL_ID)
                            .setSmallIcon(R.drawable.logo_transparent)
                            .build();
            // On Android O and later the service goes to the foreground at once with a minimal
            // notification on CHANNEL_ID; the id is the current time modulo 10000, so it lies
            // between 0 and 9999.
            startForeground((int) (System.currentTimeMillis() % 10000), notification);
        }

        // Just to make sure service stop even if something gets broke:
        // 60 * 3 * 1000 = 180000 ms, so the service stops after three minutes even if a callback
        // never arrives.
        mHandler.postDelayed(mRunnable, 60 * 3 * 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Every request this service queues carries REQUEST_TAG, so cancelling by tag drops all of
        // them.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(REQUEST_TAG);
        }

        mGeofenceSettingCallBack = null;
        // A null token clears every posted runnable: the stop timer, delayed sends, validations
        // and retries.
        mHandler.removeCallbacksAndMessages(null);

        Log.v(TAG, "Destroy");
    }

    /**
     * Each start cancels in-flight requests and restarts the timer, then merges the intent's
     * camera-to-transition map into mCameras. Every non-null entry in the merged map, including
     * cameras still pending from an earlier start, gets a privacy update one second later. All
     * these runnables are posted in the same loop, so they fire at about the same time.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Refresh Request
        mRequestQueue.cancelAll(REQUEST_TAG);
        // This also removes any pending validations or retries; the three-minute stop is
        // posted again.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(mRunnable, 60 * 3 * 1000);

        //Get Geofence List from Intent
        HashMap<String, Integer> cameras = (HashMap<String, Integer>) intent.getSerializableExtra(GeofenceConstants.INTENT_GEOFENCES);

        //Converting Event transition
        for (Map.Entry<String, Integer> camera : cameras.entrySet()) {
            // A camera that is already pending is overwritten with its newest transition; for
            // example, an exit arriving after an enter changes its desired mode from true to
            // false.
            mCameras.put(camera.getKey(), getTransitionMode(camera.getValue()));
        }

        //Send Request
        for (final Map.Entry<String, Boolean> entry : mCameras.entrySet()) {
            final String identifier = entry.getKey();
            final Boolean mode = entry.getValue();

            // Transitions other than enter or exit were mapped to null; these cameras get no
            // request but stay in mCameras.
            if (mode == null) {
                Log.e(TAG, getString(R.string.geofence_transition_invalid_type));
                continue;
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Send Request
                    updatePrivacyMode(identifier, mode);
                }
            }, 1000);
        }

        // If we get killed, after returning from here, restart with the same intent
        return START_REDELIVER_INTENT;
    }

    /**
     * The default preferences map camera ids to display names; an unknown id falls back to the id
     * itself in the message.
     */
    private String getSuccessDetails(String cameraId, boolean mode) {
        //Find Camera Name by Camera Id
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String cameraName = preferences.getString(cameraId, cameraId);

        String msg = "";

        if (mode) {
            msg = "Privacy Mode has been enabled for camera: " + cameraName;
        } else {
            msg = "Privacy Mode has been disabled for camera: " + cameraName;
        }

        return msg;
    }

    /**
     * Built the same way as getSuccessDetails, with failure wording.
     */
    private String getFailureDetails(String cameraId, boolean mode) {
        //Find Camera Name by Camera Id
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String cameraName = preferences.getString(cameraId, cameraId);

        String msg = "";

        if (mode) {
            msg = "Failed to enable Privacy Mode for camera: " + cameraName;
        } else {
            msg = "Failed to disable Privacy Mode for camera: " + cameraName;
        }

        return msg;
    }

    /**
     * On O and later, creates or refreshes the channel on every call, then posts an
     * auto-cancelling notification whose tap opens LoginActivity on top of its declared parent
     * stack.
     */
    private void sendNotification(String msg) {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //Send Notification
        Log.e(TAG, "Send Notification " + msg);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        Intent notificationIntent = new Intent(getApplicationContext(), LoginActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(LoginActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.logo_transparent)
                .setColor(ContextCompat.getColor(this, R.color.orange_light))
                .setContentTitle(msg)
                .setContentIntent(notificationPendingIntent);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }

        builder.setAutoCancel(true);
        // The id is the number of cameras still in mCameras. onGeofenceTimelineAdded calls this
        // before removing the camera, so with two cameras pending the first success posts id 2 and
        // the second posts id 1.
        mNotificationManager.notify(mCameras.size(), builder.build());
    }

    /**
     * First step of a camera's chain: sends a PUT with the token, camera id and desired mode to
     * privacy, and passes the outcome to onPrivacyModeUpdated. It is also where retries re-enter,
     * which is why it checks the shared retry count before building anything.
     */
    public void updatePrivacyMode(final String cameraId, final boolean mode) {
        if (mRetryCount > mRetryLimit) {
            stopSelf();
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("token", mToken);
            body.put("camera_id", cameraId);
            body.put("privacy_enabled", mode);

            Log.v(TAG, "updatePrivacyMode request: camera_id=" + cameraId + ", privacy_enabled=" + mode);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiBaseUrl + "privacy";

        JsonObjectRequestEmptyResponse jsonArrayRequest =
                new JsonObjectRequestEmptyResponse(Request.Method.PUT, url, body, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (mGeofenceSettingCallBack != null) {
                            mGeofenceSettingCallBack.onPrivacyModeUpdated(true, cameraId, mode);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                        if (mGeofenceSettingCallBack != null) {
                            mGeofenceSettingCallBack.onPrivacyModeUpdated(false, cameraId, mode);
                        }
                    }
                });

        jsonArrayRequest.setTag(REQUEST_TAG);
        mRequestQueue.add(jsonArrayRequest);
    }

    /**
     * Second step: a GET to getPrivacyStatus with the token and the URL-encoded camera id as query
     * parameters; the token is appended without encoding. Success and failure both reach
     * onPrivacyModeRetrieved, and failure passes a null response.
     */
    public void validatePrivacyMode(final String cameraId) {
        String url;
        try {
            url = ApiBaseUrl + "getPrivacyStatus?token="+ mToken +"&camera_id=" + URLEncoder.encode(cameraId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Returning here calls no callback, so this camera gets no retry and stays pending
            // until the stop timer fires.
            return;
        }

        JsonObjectRequestEmptyResponse jsonArrayRequest =
                new JsonObjectRequestEmptyResponse(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (mGeofenceSettingCallBack != null) {
                            mGeofenceSettingCallBack.onPrivacyModeRetrieved(response, cameraId);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                        if (mGeofenceSettingCallBack != null) {
                            mGeofenceSettingCallBack.onPrivacyModeRetrieved(null, cameraId);
                        }
                    }
                });

        jsonArrayRequest.setTag(REQUEST_TAG);
        mRequestQueue.add(jsonArrayRequest);
    }

    /**
     * Final step: records the transition as state entry or exit with a PUT to geofencingEvent,
     * then hands the result to onGeofenceTimelineAdded.
     */
    public void addGeofenceTimelineEvent(final String cameraId, final String state) {
        JSONObject body = new JSONObject();
        try {
            body.put("token", mToken);
            body.put("camera_id", cameraId);
            body.put("state", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiBaseUrl + "geofencingEvent";

        JsonObjectRequestEmptyResponse jsonArrayRequest =
                new JsonObjectRequestEmptyResponse(Request.Method.PUT, url, body, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (mGeofenceSettingCallBack != null) {
                            mGeofenceSettingCallBack.onGeofenceTimelineAdded(true, cameraId);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                        if (mGeofenceSettingCallBack != null) {
                            mGeofenceSettingCallBack.onGeofenceTimelineAdded(false, cameraId);
                        }
                    }
                });

        jsonArrayRequest.setTag(REQUEST_TAG);
        mRequestQueue.add(jsonArrayRequest);
    }

    private String getTokenString() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getString(GeofenceConstants.TOKEN_KEY, "");
    }

    /**
     * Maps Geofence transition codes to the desired privacy mode; dwell or any other code yields
     * null.
     */
    private Boolean getTransitionMode(int transition) {
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return true;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return false;
        }

        return null;
    }

    /**
     * Class used for the clients Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    class LocalBinder extends Binder {
        GeofenceTransitionService getService() {
            // Return this instance so clients can call public methods

            return GeofenceTransitionService.this;
        }
    }

    @Override
    public void onPrivacyModeUpdated(boolean success, final String cameraId, final boolean mode) {
        // A successful PUT is not enough on its own: after one second the status is read back and
        // compared.
        if (success) {
            // Check if privacy mode was really updated
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    validatePrivacyMode(cameraId);
                }
            }, 1000);
        } else {
            retry(cameraId);
        }
    }

    @Override
    public void onPrivacyModeRetrieved(JSONObject response, final String cameraId) {
        boolean success = false;

        if (response != null) {
            try {
                boolean mode = response.getBoolean("privacy_enabled");

                // The stored Boolean is unboxed for the comparison. Success needs the server's
                // privacy_enabled to equal the desired mode, and a missing field lands in the
                // catch and leaves success false.
                success = mCameras.get(cameraId) == mode;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (success) {
            //Post a timeline notification to indicate that the geofence entering / exit event occurred
            String transition = mCameras.get(cameraId) ? "entry" : "exit";
            addGeofenceTimelineEvent(cameraId, transition);
        } else {
            retry(cameraId);
        }
    }

    @Override
    public void onGeofenceTimelineAdded(boolean success, String cameraId) {
        // The camera is removed only after its timeline event succeeds, so it stays eligible for
        // retry until the whole chain has passed.
        if (success) {
            //Send Notification
            sendNotification(getSuccessDetails(cameraId, mCameras.get(cameraId)));

            //Remove from the list
            mCameras.remove(cameraId);

            //Stop Service when it done with all camera
            if (mCameras.isEmpty()) {
                stopSelf();
            }
        } else {
            retry(cameraId);
        }
    }

    /**
     * Part of BFGeofenceServiceCallback that this service leaves empty.
     */
    @Override
    public void onGeofenceUpdated(boolean success, boolean isActive) {

    }

    @Override
    public void onGeofenceCoordinatesUpdated(boolean success) {

    }

    /**
     * Posts the work instead of calling it directly, so the retry runs after the current callback
     * returns. It restarts the camera from the privacy PUT with its stored mode and increments the
     * shared counter that updatePrivacyMode checks.
     */
    private void retry(final String cameraId){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mRetryCount ++;
                updatePrivacyMode(cameraId, mCameras.get(cameraId));
            }
        });
    }
}
