/*
 * Bound Android service that sends the app's camera, live stream, timeline, notification, privacy,
 * geofence, account and face-tagging requests to a REST backend through one Volley queue, then
 * hands each result to whichever screen registered for it. The main activity has to call
 * mainActivityBind first: it stores the login token and builds shared request bodies that several
 * methods later fill with a camera id. Per-camera fragments register through bind, which keeps
 * three index-aligned lists of camera ids, callbacks and handlers, and many per-camera calls do
 * nothing unless their camera is in that list. Every request is tagged STREAM or FACE, so
 * onDestroy can cancel all of them by tag.
 */
package co.lordaren.butterfleye;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screens reach this instance through LocalBinder and call its methods directly.
 * Volley.newRequestQueue delivers listener calls on the main thread, so the callback fields and
 * the three per-camera lists are read there when replies arrive. Each method queues one request,
 * or none when a precondition fails, and returns at once. Results come back later through
 * whichever callback the method names.
 */
public class BFStreamManagerService extends Service {

    /**
     * Handed to every client by onBind; its getService returns this same object, so callers use
     * the service as a plain Java instance rather than through IPC.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Null until onCreate runs and stopped in onDestroy. Every request method adds to this queue
     * without a null check, so none of them may be called before onCreate.
     */
    private RequestQueue mRequestQueue;
    /**
     * Empty until mainActivityBind stores the login token, so any URL or body built from it before
     * then carries an empty token. Methods that build a fresh body or URL read the current value,
     * while the shared bodies below get it copied only when mainActivityBind runs.
     */
    private String mToken = "";
    /**
     * Shared start-stream body built by mainActivityBind with token, device id and streamQuality
     * 1. startAllStreams, startStream, startStreamFromSettings and startStreamAllModified each
     * overwrite its camera_id before queuing, so all four use this one object.
     */
    private JSONObject mStartStreamRequestBody;
    /**
     * Body for stopStream; holds token and device id from mainActivityBind, and stopStream
     * replaces camera_id on each call.
     */
    private JSONObject mStopStreamRequestBody;
    /**
     * Body for keepStreamAlive; camera_id is replaced on every call, while token and device id
     * stay as mainActivityBind set them.
     */
    private JSONObject mKeepStreamAliveRequestBody;
    /**
     * Holds only the token after mainActivityBind; renameCamera adds camera_id and new_name, and
     * those values remain in the object until the next rename overwrites them.
     */
    private JSONObject mRenameCameraRequestBody;
    /**
     * Holds only the token after mainActivityBind; addCamera puts the camera_id to claim before
     * each request.
     */
    private JSONObject mAddCameraRequestBody;
    /**
     * Holds only the token after mainActivityBind; updateFirmware puts the camera_id before each
     * request.
     */
    private JSONObject mUpdateCameraRequestBody;
    /**
     * Token-only body sent unchanged by logout, so it carries the token that was current when
     * mainActivityBind last ran.
     */
    private JSONObject mLogoutRequestBody;
    /**
     * Holds only the token after mainActivityBind; removeCamera puts the camera_id to unclaim
     * before each request.
     */
    private JSONObject mRemoveCameraRequestBody;

    /**
     * The main activity set by mainActivityBind and cleared by unbindMainActivity or onDestroy. It
     * receives profile, subscription, logout, storage and start/stop-all results; replies that
     * arrive while it is null are dropped.
     */
    private BFStreamServiceCallback mMainActivityStreamCallback;
    /**
     * Set by bindCameraSettingActivity. It receives the results of removeCamera,
     * getLatestFirmwareVersion, updatePrivacyMode and validatePrivacyMode, read at the moment each
     * reply arrives.
     */
    private BFCameraManageServiceCallback mCameraSettingCallback;
    /**
     * Set by bindNotificationSettingActivity; only getEnabledNotification reports to it.
     */
    private BFCameraManageServiceCallback mNotificationSettingCallback;

    /**
     * Set by bindGeofenceSettingActivity; updateGeofencing and updateGeofencingCoordinates report
     * their outcome to it.
     */
    private BFGeofenceServiceCallback mGeofenceCallBack;

    /**
     * Replaced by each addCamera call and read when a reply arrives, so when two adds overlap,
     * both replies go to the callback passed last.
     */
    private BFCameraManageServiceCallback mAddCameraCallback;

    /**
     * Endpoint names are appended to this string with no separator, so the stored base must
     * already end with the path separator the endpoints expect, as in a base ending in a slash
     * followed by "logout".
     */
    private String ApiBaseUrl;

    // callback container
    private ArrayList<BFStreamServiceCallback> mBFStreamServiceCallbacks = new ArrayList<>();
    /**
     * Index i here belongs with mBFStreamServiceCallbacks[i] and mHandlers[i]: bind appends to all
     * three and unbind removes the same index from all three. Lookups use indexOf, so if one id is
     * bound twice, only the first entry is found until it is unbound.
     */
    private ArrayList<String> mCameraIds = new ArrayList<>();
    /**
     * One Handler per bound camera, created on the thread that called bind. stopStream,
     * stopAllStream and unbind clear whatever is queued on them.
     */
    private ArrayList<Handler> mHandlers = new ArrayList<>();


    /**
     * Android creates services itself through this no-argument constructor; real setup waits for
     * onCreate, where the Context needed for preferences and Volley is available.
     */
    public BFStreamManagerService() {

        Log.v("BFStreamManagerService", "In construction");

    }


    /**
     * Returns the same binder for every intent; the intent's contents are not read.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Runs once per service instance, before any client can bind, so the base URL and queue are
     * ready before the request methods are reachable.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The base URL is read once from a private preferences file and falls back to the
        // api_base_url string resource when nothing is stored. A value saved later takes effect
        // only when the service is created again.
        SharedPreferences pref = getSharedPreferences("app_url", Context.MODE_PRIVATE);
        ApiBaseUrl = pref.getString("app_url", getString(R.string.api_base_url));

        // Volley.newRequestQueue creates the queue and starts its dispatcher threads, so requests
        // added later begin sending immediately.
        mRequestQueue = Volley.newRequestQueue(this);

        Log.v("BFStreamManagerService", "Stream manager service up and running");

    }

    /**
     * Tears down networking before dropping the screen references, so no listener fires into a
     * screen after this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The tags cover every request this class creates, since each method tags its request
        // STREAM or FACE. Volley does not deliver responses for cancelled requests, and stop()
        // then halts the dispatchers.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll("STREAM");
            mRequestQueue.cancelAll("FACE");
            mRequestQueue.stop();
        }

        // Drops the references to these four screens so that the service no longer reaches them
        // after destruction.
        mAddCameraCallback = null;
        mCameraSettingCallback = null;
        mMainActivityStreamCallback = null;
        mGeofenceCallBack = null;

        Log.v("BFStreamManagerService", "Stream manager service down");
    }

    /**
     * Reads the token from default shared preferences under GeofenceConstants.TOKEN_KEY, the same
     * key updateTokenString writes, and returns an empty string when nothing has been saved.
     */
    private String getTokenString() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        return sharedPref.getString(GeofenceConstants.TOKEN_KEY, "");
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after this call already sees the new token.
     */
    private void updateTokenString(String token) {
        Log.v("BFStreamManagerService", "update token string");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(GeofenceConstants.TOKEN_KEY, token).apply();
    }


    /**
     * Has to run before any method that writes into the shared bodies, because until then they are
     * null and put() on them throws. Each call rebuilds every body from the given token and device
     * id, so a changed token or device id reaches later requests that use those bodies. It also
     * saves the token to preferences and makes the activity the main callback.
     */
    public void mainActivityBind(String token, String deviceID, MainActivity activity) {

        mToken = token;
        updateTokenString(token);

        // camera_id starts empty and is filled by each start-stream method; streamQuality goes out
        // as the number 1.
        mStartStreamRequestBody = new JSONObject();
        try {
            mStartStreamRequestBody.put("token", mToken);
            mStartStreamRequestBody.put("camera_id", "");
            mStartStreamRequestBody.put("device_id", deviceID);
            mStartStreamRequestBody.put("streamQuality", 1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same token and device id as the start body but without a quality field; stopStream fills
        // camera_id.
        mStopStreamRequestBody = new JSONObject();
        try {
            mStopStreamRequestBody.put("token", mToken);
            mStopStreamRequestBody.put("camera_id", "");
            mStopStreamRequestBody.put("device_id", deviceID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keep-alive body with the same token and device id; keepStreamAlive replaces camera_id
        // per call.
        mKeepStreamAliveRequestBody = new JSONObject();
        try {
            mKeepStreamAliveRequestBody.put("token", mToken);
            mKeepStreamAliveRequestBody.put("device_id", deviceID);
            mKeepStreamAliveRequestBody.put("camera_id", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The remaining bodies start with only the token; each sending method adds its own fields
        // just before queuing.
        mRenameCameraRequestBody = new JSONObject();
        try {
            mRenameCameraRequestBody.put("token", mToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mLogoutRequestBody = new JSONObject();
        try {
            mLogoutRequestBody.put("token", mToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAddCameraRequestBody = new JSONObject();
        try {
            mAddCameraRequestBody.put("token", mToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mRemoveCameraRequestBody = new JSONObject();
        try {
            mRemoveCameraRequestBody.put("token", mToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mUpdateCameraRequestBody = new JSONObject();
        try {
            mUpdateCameraRequestBody.put("token", mToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The parameter is typed MainActivity and assigned to a BFStreamServiceCallback field, so
        // MainActivity implements that interface.
        mMainActivityStreamCallback = activity;

        Log.v("BFStreamManagerService", "Main Activity come to bind");

    }

    /**
     * Replies that arrive after this find a null callback and are dropped; requests already in the
     * queue still run.
     */
    public void unbindMainActivity() {
        mMainActivityStreamCallback = null;
    }


    /**
     * Queues one start_stream request per camera that is non-null and not in privacy mode, without
     * consulting the bound-camera list. Replies are only logged; no screen is told. An empty list
     * sends nothing.
     */
    public void startAllStreams(ArrayList<BFCamera> cameras) {

        for (BFCamera camera : cameras) {
            if (camera != null && !camera.getPrivacy()) {
                try {
                    // The shared body's camera_id is replaced on each pass of the loop, and that
                    // same body object is handed to every request built here.
                    mStartStreamRequestBody.put("camera_id", camera.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                        Request.Method.PUT,
                        ApiBaseUrl + "start_stream",
                        mStartStreamRequestBody,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                Log.v("BFStreamManagerService", "Response: " + response.toString());

                                // If the reply has no url field, the empty string is what gets
                                // logged.
                                String url = "";
                                try {
                                    url = response.getString("url");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                Log.v("BFStreamManagerService", "parsed video url: " + url);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                Log.v("BFStreamManagerService", "Start stream failed");
                                Log.v("BFStreamManagerService", "Request body: " + mStartStreamRequestBody.toString());
                            }
                        }
                );

                // Tagging with STREAM lets onDestroy cancel these requests along with the other
                // stream requests.
                request.setTag("STREAM");

                mRequestQueue.add(request);
            }
        }


    }

    /**
     * Replaces any previously bound settings screen; later replies from removeCamera, firmware and
     * privacy calls go to this activity.
     */
    public void bindCameraSettingActivity(CameraSettingActivity activity) {
        try {
            mCameraSettingCallback = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement BFStreamServiceCallback");
        }
    }

    /**
     * Replies that arrive after this find a null callback and are dropped.
     */
    public void unbindCameraSettingActivity() {
        mCameraSettingCallback = null;
    }

    /**
     * Replaces any previous geofence screen; geofence update and coordinate replies go to it from
     * now on.
     */
    public void bindGeofenceSettingActivity(GeofenceActivity activity) {
        try {
            mGeofenceCallBack = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement BFStreamServiceCallback");
        }
    }

    /**
     * Later geofence replies are dropped once this is null.
     */
    public void unbindGeofenceSettingActivity() {
        mGeofenceCallBack = null;
    }

    /**
     * Replaces any previous notification screen; only getEnabledNotification reports to it.
     */
    public void bindNotificationSettingActivity(NotificationSettingActivity activity) {
        try {
            mNotificationSettingCallback = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement BFStreamServiceCallback");
        }
    }

    /**
     * Later notification-filter replies are dropped once this is null.
     */
    public void unbindNotificationSettingActivity() {
        mNotificationSettingCallback = null;
    }


    /**
     * The cast runs before anything is added, so a fragment that does not implement
     * BFStreamServiceCallback throws without changing any list. new Handler() attaches to the
     * calling thread's Looper and throws on a thread without one, so bind needs to be called from
     * a Looper thread such as the main thread.
     */
    public void bind(Fragment frag, String camera_id) {
        try {
            Log.v("BFStreamManagerService", "Binding: " + camera_id);
            mBFStreamServiceCallbacks.add((BFStreamServiceCallback) frag);
            mCameraIds.add(camera_id);
            mHandlers.add(new Handler());
        } catch (ClassCastException e) {
            throw new ClassCastException(frag.toString() + "must implement BFStreamServiceCallback");
        }
    }

    /**
     * Removes the first entry for camera_id from all three lists at the same index. For example,
     * with ids [A, B, C], unbinding B removes index 1 everywhere and C moves to index 1. An
     * unknown id only logs an error and changes nothing.
     */
    public void unbind(String camera_id) {
        int index = mCameraIds.indexOf(camera_id);

        if (index != -1) {
            mBFStreamServiceCallbacks.remove(index);
            mCameraIds.remove(index);
            // Pending messages and runnables on this camera's handler are cleared before the
            // handler is dropped, so nothing queued for the camera runs after it is unbound.
            mHandlers.get(index).removeCallbacksAndMessages(null);
            mHandlers.remove(index);
            Log.v("BFStreamManagerService", "Unbinding: " + camera_id + " with index: " + index);
        } else {
            Log.e("BFStreamManagerService", "unbind(String): camera " + camera_id + " does not exist");
        }

    }

    /**
     * Requires the camera to be bound. The callback is the fragment bound for it at call time. A
     * successful reply reports the parsed stream URL, while a failure reaches the fragment only
     * when the server reports error code 404.
     */
    public void startStream(String camera_id) {


        // check if this is camera exists
        int index = mCameraIds.indexOf(camera_id);
        if (index == -1) {
            Log.e("BFStreamManagerService", "startStream(String): camera " + camera_id + " does not exist");
            return;
        }

        try {
            // Overwrites camera_id in the shared start body, which the other start-stream methods
            // also change.
            mStartStreamRequestBody.put("camera_id", camera_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Captured now rather than looked up when the reply arrives, so this fragment still
        // receives the result even if the camera is unbound in the meantime.
        final BFStreamServiceCallback callback = mBFStreamServiceCallbacks.get(index);

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                ApiBaseUrl + "start_stream",
                mStartStreamRequestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManagerService", "Response: " + response.toString());

                        // When the reply lacks a url field, the exception is printed and
                        // onStartStreamSuccess is still called with an empty string.
                        String url = "";
                        try {
                            url = response.getString("url");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.v("BFStreamManagerService", "parsed video url: " + url);

                        if (callback != null) {
                            callback.onStartStreamSuccess(url);
                        } else {
                            Log.v("BFStreamManagerService", "Callback does not exist");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.v("BFStreamManagerService", "Start stream failed");
                        Log.v("BFStreamManagerService", "Request body: " + mStartStreamRequestBody.toString());


                        // Defaults for failures with no readable server body, such as timeouts: a
                        // generic message and the code 400.
                        String errMsg = "Streaming connection error. Please try again";
                        int errorType = 400;
                        // errors without a server response (e.g. timeouts) carry no body
                        if (error.networkResponse != null) {
                            // The error body is parsed as JSON and its msg and errorCode replace
                            // the defaults in that order. If msg is present but errorCode is
                            // missing, errMsg has already changed while errorType stays 400. A
                            // body that is not JSON leaves both defaults in place.
                            try {
                                JSONObject errorData = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                                errMsg = errorData.getString("msg");
                                errorType = errorData.getInt("errorCode");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }

                        // Only code 404 reaches the fragment. For example, a body
                        // {"msg":"m","errorCode":404} calls onStartStreamFailed("m", 404,
                        // camera_id), while a timeout ends with 400 and is only logged.
                        if (errorType == 404) {
                            if (callback != null) {
                                callback.onStartStreamFailed(errMsg, errorType, camera_id);
                            }
                        }
                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);


    }

    /**
     * Sends start_stream for any camera id without checking the bound list and reports to the
     * callback the caller passes. Errors are only logged and never reach the callback.
     */
    public void startStreamFromSettings(String camera_id, BFStreamServiceCallback callback) {

        try {
            mStartStreamRequestBody.put("camera_id", camera_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                ApiBaseUrl + "start_stream",
                mStartStreamRequestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManagerService", "Response: " + response.toString());

                        String url = "";
                        try {
                            url = response.getString("url");
                            // The callback sits inside the try, so a reply without a url field
                            // prints the exception and the callback is never called.
                            if (callback != null) {
                                callback.onStartStreamSuccess(url);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.v("BFStreamManagerService", "Camera Setting parsed video url: " + url);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.v("BFStreamManagerService", "Start stream failed");
                        Log.v("BFStreamManagerService", "Request body: " + mStartStreamRequestBody.toString());
                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);


    }

    /**
     * Sends start_stream for any camera id and reports to the caller's callback. Success passes
     * camera_id together with the URL, so one receiver can handle replies for several cameras.
     * Errors follow the same 404-only rule as startStream.
     */
    public void startStreamAllModified(String camera_id, BFStreamServiceCallback callback) {

        try {
            mStartStreamRequestBody.put("camera_id", camera_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                ApiBaseUrl + "start_stream",
                mStartStreamRequestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManagerService", "Response: " + response.toString());

                        String url = "";
                        try {
                            url = response.getString("url");
                            if (callback != null) {
                                // As above, a reply without url skips the callback entirely
                                // because the call is inside the try.
                                callback.onStartStreamAllSuccess(url, camera_id);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.v("BFStreamManagerService", "Main Activity parsed video url: " + url);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.v("BFStreamManagerService", "Start stream failed " + camera_id);
                        Log.v("BFStreamManagerService", "Request body: " + mStartStreamRequestBody.toString());

                        // Same defaults as startStream: a generic message and code 400 when the
                        // server sends no readable body.
                        String errMsg = "Streaming connection error. Please try again";
                        int errorType = 400;
                        // errors without a server response (e.g. timeouts) carry no body
                        if (error.networkResponse != null) {
                            // msg and errorCode from a JSON error body replace the defaults in
                            // that order; a body missing errorCode keeps 400 and is therefore not
                            // forwarded.
                            try {
                                JSONObject errorData = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                                errMsg = errorData.getString("msg");
                                errorType = errorData.getInt("errorCode");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }

                        // Only a server-reported 404 reaches the callback, carrying the camera id
                        // so the receiver knows which stream failed.
                        if (errorType == 404) {
                            if (callback != null) {
                                callback.onStartStreamFailed(errMsg, errorType, camera_id);
                            }
                        }
                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);


    }


    /**
     * The camera must be bound, but the result goes to the callback passed in, not to the bound
     * fragment. Failures are only logged.
     */
    public void stopStream(String camera_id, final BFStreamServiceCallback callback) {

        // check if this is camera exists
        int index = mCameraIds.indexOf(camera_id);
        if (index == -1) {
            Log.e("BFStreamManagerService", "stopStream(String): camera " + camera_id + " does not exist");
            return;
        }

        try {
            // Overwrites camera_id in the shared stop body, so concurrent stops share one object.
            mStopStreamRequestBody.put("camera_id", camera_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                ApiBaseUrl + "stop_stream",
                mStopStreamRequestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManagerService", "Stream stopped");

                        if (callback != null) {
                            callback.onStopStreamSuccess();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.v("BFStreamManagerService", "Stream stopping failed: " + error.toString());
                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);


        // The camera's handler is cleared right after the request is queued, before any reply, so
        // pending work for this camera stops whether or not the stop succeeds.
        mHandlers.get(index).removeCallbacksAndMessages(null);

    }

    /**
     * Sends streaming_keepalive for any camera id without checking the bound list; success and
     * failure are only logged.
     */
    public void keepStreamAlive(String camera_id) {

        try {
            mKeepStreamAliveRequestBody.put("camera_id", camera_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                ApiBaseUrl + "streaming_keepalive",
                mKeepStreamAliveRequestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManagerService", "Keep stream alive request successful");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.v("BFStreamManagerService", "Keep stream alive request failed: " + error.toString());
                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);


    }


    /**
     * Uses the current time in whole seconds as the end of the range. Integer division truncates,
     * so 5,999 ms becomes 5.
     */
    public void getFeedEvents(String camera_id, String eventType) {

        final long endTime = System.currentTimeMillis()/1000;

        getFeedEvents(camera_id, endTime, eventType);

    }

    /**
     * Asks the timeline endpoint for at most 10 events between timestamp 0 and endTimestamp for a
     * bound camera; callers can pass an older end timestamp to ask for events before it. Results
     * go to the fragment bound for the camera at call time.
     */
    public void getFeedEvents(final String camera_id, long endTimestamp, String eventTypes) {

        int index = mCameraIds.indexOf(camera_id);
        if (index == -1) {
            Log.e("BFStreamManagerService", "getFeedEvents(String): camera " + camera_id + " does not exist");
            return;
        }

        final String END_TIMESTAMP = String.valueOf(endTimestamp);

        String requestURL = "";


        try {
            // Only camera_id passes through URLEncoder; the token and eventTypes are appended as
            // given, so they must already be URL-safe. If encoding failed, requestURL would stay
            // empty and the request would still be queued.
            requestURL = ApiBaseUrl + "timeline" + "?token="
                    + mToken + "&start_timestamp=0&end_timestamp=" + END_TIMESTAMP +
                    "&camera_id=" + URLEncoder.encode(camera_id, "UTF-8") + "&event_types=" + eventTypes +
                    "&limit=10";
            Log.v("BFStreamManagerService", "getFeedEvents request url preview:\n" + requestURL);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Captured at call time, so the reply reaches this fragment even if the camera is unbound
        // before it arrives.
        final BFStreamServiceCallback callback = mBFStreamServiceCallbacks.get(index);

        JsonArrayCustomRequest request = new JsonArrayCustomRequest(
                Request.Method.GET,
                requestURL,
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.v("BFStreamManagerService", "getFeedEvent response:\n " + response.toString());
                        if (callback != null) {
                            callback.onFeedEventReceived(response);
                        } else {
                            Log.v("BFStreamManagerService", "Callback does not exist");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();

                        // An HTTP 401 is reported through onMultipleSignInAlert; every other
                        // failure, including those with no response, is only printed.
                        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            if (callback != null) {
                                callback.onMultipleSignInAlert();
                            }
                        }

                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);
    }


    /**
     * The callback bound for this camera now, or null once it is unbound. A reply looks its
     * camera up again when it arrives, since bindings may change while it is pending.
     */
    private BFStreamServiceCallback callbackFor(String camera_id) {
        // indexOf returns -1 for an id that is not bound, which maps to null here instead of an
        // index error.
        int index = mCameraIds.indexOf(camera_id);
        return index == -1 ? null : mBFStreamServiceCallbacks.get(index);
    }

    /**
     * The index is used only as a presence check; the body is built fresh on each call rather than
     * shared. The reply reaches whichever fragment is bound for camera_id when it arrives.
     */
    public void removeFeedEvent(final String camera_id, final FeedEventItem event) {

        // check if this is camera exists
        final int index = mCameraIds.indexOf(camera_id);

        if (index == -1) {
            Log.e("BFStreamManagerService", "getFeedEvents(String): camera " + camera_id + " does not exist");
            return;
        }

        // construct request json body
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("token", mToken);
            requestBody.put("camera_id", camera_id);
            // event must be non-null, because its mEventId is read here. The callback is looked up
            // by camera id again when the reply arrives.
            requestBody.put("event_id", event.mEventId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // send request
        final String url = ApiBaseUrl + "delete_timeline_event";

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManager", response.toString());

                        // Success passes the deleted event back; failure passes null.
                        BFStreamServiceCallback current = callbackFor(camera_id);
                        if (current != null) {
                            current.onDeleteEventResult(event);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();

                        BFStreamServiceCallback current = callbackFor(camera_id);
                        if (current != null) {
                            current.onDeleteEventResult(null);
                        }

                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);
    }

    /**
     * Event ids are gathered before the bound-camera check, so a null list or a null item throws
     * even for an unbound camera. An empty list sends an empty timeline_event_ids array.
     */
    public void removeFeedEvents(final String camera_id, final ArrayList<FeedEventItem> events) {

        // collect the ids of the events
        final ArrayList<String> eventIds = new ArrayList<>();
        for (FeedEventItem event: events){
            // Each FeedEventItem contributes its mEventId, in list order.
            eventIds.add(event.mEventId);
        }

        // check if this is camera exists
        final int index = mCameraIds.indexOf(camera_id);

        if (index == -1) {
            Log.e("BFStreamManagerService", "getFeedEvents(String): camera " + camera_id + " does not exist");
            return;
        }


        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("token", mToken);
            requestBody.put("camera_id", camera_id);

            // The ids are copied into a JSON array, so the request order matches the order of the
            // events list.
            JSONArray eventIdsJSON = new JSONArray();
            for (String eid: eventIds){
                eventIdsJSON.put(eid);
            }

            requestBody.put("timeline_event_ids", eventIdsJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // send request
        final String url = ApiBaseUrl + "delete_timeline_events";

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManager", response.toString());

                        // Success passes back the original events list; failure passes null.
                        BFStreamServiceCallback current = callbackFor(camera_id);
                        if (current != null) {
                            current.onDeleteMultipleEventResult(events);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();

                        BFStreamServiceCallback current = callbackFor(camera_id);
                        if (current != null) {
                            current.onDeleteMultipleEventResult(null);
                        }

                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);

    }

    /**
     * Sends camera_status for any camera id without checking the bound list. cameraSettingIndex is
     * passed back unchanged so the caller can match the reply to the row that asked. Failures are
     * printed only and never reach the callback.
     */
    public void getCameraStatus(String camera_id, final int cameraSettingIndex, final BFCameraManageServiceCallback callback) {

        String requestUrl = "";
        try {
            // The token is appended raw; camera_id is URL-encoded. An encoding failure would leave
            // the URL empty and still queue the request.
            requestUrl = ApiBaseUrl + "camera_status" + "?token=" + mToken + "&camera_id="
                    + URLEncoder.encode(camera_id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.v("BFStreamManagerService", requestUrl);

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.GET,
                requestUrl,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (callback != null) {
                            callback.onCameraStatusReceived(response, cameraSettingIndex);
                        } else {
                            Log.v("BFStreamManagerService", "camera setting callback is null");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();

                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);


    }

    /**
     * Writes into the shared rename body, which keeps the last camera_id and new_name until the
     * next call. Success hands back new_name; failure is only logged.
     */
    public void renameCamera(String camera_id, final String new_name, final BFCameraManageServiceCallback callback) {

        try {
            mRenameCameraRequestBody.put("camera_id", camera_id);
            mRenameCameraRequestBody.put("new_name", new_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestUrl = ApiBaseUrl + "update_camera_name";
        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                requestUrl,
                mRenameCameraRequestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManagerService", "camera name updated");

                        if (callback != null) {
                            callback.onCameraRenameSuccess(new_name);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.v("BFStreamManagerService", "update camera name failed");

                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);

    }


    /**
     * The callback is stored in a field and read when the reply arrives, so with two adds pending,
     * both replies go to the callback given last, each still carrying its own camera_id. Success
     * calls onAddCameraSuccess and failure calls onAddCameraFail.
     */
    public void addCamera(final BFCameraManageServiceCallback callback, final String camera_id) {

        mAddCameraCallback = callback;

        try {
            mAddCameraRequestBody.put("camera_id", camera_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestUrl = ApiBaseUrl + "claim_camera";
        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                requestUrl,
                mAddCameraRequestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (mAddCameraCallback != null) {
                            mAddCameraCallback.onAddCameraSuccess(camera_id);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();
                        if (mAddCameraCallback != null) {
                            mAddCameraCallback.onAddCameraFail(camera_id);
                        }
                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);

        Log.v("BFStreamManagerService", "Send adding camera request, camera id: " + camera_id);

    }

    /**
     * Success is reported to the settings screen bound at reply time, not to a caller-supplied
     * callback, and failure is only printed. The camera's entry in the bound-camera list is left
     * as it is.
     */
    public void removeCamera(final String camera_id) {

        String requestUrl = ApiBaseUrl + "unclaim_camera";

        try {
            mRemoveCameraRequestBody.put("camera_id", camera_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                requestUrl,
                mRemoveCameraRequestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (mCameraSettingCallback != null) {
                            mCameraSettingCallback.onRemoveCameraSuccess();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();
                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);

        Log.v("BFStreamManagerService", "Send removing camera request, camera id: " + camera_id);

    }

    /**
     * Requires a bound camera. position is handed back untouched on success so the caller can
     * update the matching item. Failures are only printed.
     */
    public void startTranscoding(String camera_id, String video_id, final int position) {

        // check if this is camera exists
        final int index = mCameraIds.indexOf(camera_id);

        if (index == -1) {
            Log.e("BFStreamManagerService", "getFeedEvents(String): camera " + camera_id + " does not exist");
            return;
        }

        final BFStreamServiceCallback callback = mBFStreamServiceCallbacks.get(index);

        String url = ApiBaseUrl + "start_filesync_timeline_transcode";

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("token", mToken);
            requestBody.put("camera_id", camera_id);
            requestBody.put("video_recording_id", video_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (callback != null) {
                            callback.onStartTranscodingSuccess(position);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();

                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);

        Log.v("BFStreamManagerService", "Sending start transcoding request for video: " + video_id);
    }

    /**
     * Requires a bound camera. The callback is taken at call time, and a reply without url still
     * calls it with an empty string.
     */
    public void getVideoDownloadUrl(String camera_id, String video_id) {

        // check if this is camera exists
        final int index = mCameraIds.indexOf(camera_id);

        if (index == -1) {
            Log.e("BFStreamManagerService", "getFeedEvents(String): camera " + camera_id + " does not exist");
            return;
        }

        final BFStreamServiceCallback callback = mBFStreamServiceCallbacks.get(index);

        String url = ApiBaseUrl + "get_video_recording_download_url";

        try {
            // camera_id is URL-encoded while the token and video_id are appended raw, so video_id
            // must already be URL-safe.
            url += "?token=" + mToken + "&camera_id=" + URLEncoder.encode(camera_id, "UTF-8") +
                    "&video_recording_id=" + video_id;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManagerService", "video download url response: " + response.toString());

                        String video_url = "";
                        try {
                            video_url = response.getString("url");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (callback != null) {
                            callback.onVideoDownloadUrlReceived(video_url);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();

                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);

        Log.v("BFStreamManagerService", "Sending get video download request with url: " + url);

    }

    /**
     * Reports the version string to the settings screen bound at reply time, or an empty string
     * when the reply lacks version. Failures are only printed.
     */
    public void getLatestFirmwareVersion() {

        String url = ApiBaseUrl + "latestFirmware" + "?token=" + mToken;
        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        String firmware_version = "";
                        try {
                            firmware_version = response.getString("version");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (mCameraSettingCallback != null) {
                            mCameraSettingCallback.onFirmwareVersionReceived(firmware_version);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);

    }

    /**
     * Writes into the shared update body. Neither success nor failure is reported to any screen.
     */
    public void updateFirmware(String camera_id) {

        String url = ApiBaseUrl + "approve_firmware_upgrade";
        try {
            mUpdateCameraRequestBody.put("camera_id", camera_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                mUpdateCameraRequestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);

    }

    /**
     * The main activity receives the profile JSON on success and null on any failure, so null is
     * its failure signal.
     */
    public void fetchUserProfile() {
        String url = ApiBaseUrl + "user_info" + "?token=" + mToken;
        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (mMainActivityStreamCallback != null) {
                            mMainActivityStreamCallback.onUserProfileReceived(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mMainActivityStreamCallback != null) {
                            mMainActivityStreamCallback.onUserProfileReceived(null);
                        }
                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);
    }


    /**
     * Sends the token in a PUT body. The main activity receives the reply JSON, or null on
     * failure.
     */
    public void validateUserSubscription() {

        String url = ApiBaseUrl + "checkAndroidSubscription";

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("token", mToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (mMainActivityStreamCallback != null) {
                            mMainActivityStreamCallback.onUserSubscriptionReceived(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mMainActivityStreamCallback != null) {
                            mMainActivityStreamCallback.onUserSubscriptionReceived(null);
                        }
                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);

        Log.v("BFStreamManagerService", "Validate user subscription plan");

    }

    /**
     * Reads filters through a PUT with a JSON body. Results go to the notification screen bound at
     * reply time, and failures are only printed.
     */
    public void getEnabledNotification(String camera_id) {

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("token", mToken);
            requestBody.put("camera_id", camera_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiBaseUrl + "getEnabledNotificationFilters";

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (mNotificationSettingCallback != null) {
                            mNotificationSettingCallback.onCameraNotificationFilterReceived(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);
    }

    /**
     * Sends both lists as JSON arrays. An empty list becomes an empty array, and the reply is only
     * logged.
     */
    public void updateNotificationFilter(String camera_id, ArrayList<Integer> enabledIds,
                                         ArrayList<Integer> disabledIds) {

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("token", mToken);
            requestBody.put("camera_id", camera_id);

            JSONArray enabledArray = new JSONArray();
            for (Integer id : enabledIds) {
                // Unboxing a null Integer throws NullPointerException, which the JSONException
                // handler does not catch, so both lists must be free of nulls.
                enabledArray.put((int) id);
            }
            requestBody.put("enabled_event_ids", enabledArray);

            JSONArray disabledArray = new JSONArray();
            for (Integer id : disabledIds) {
                disabledArray.put((int) id);
            }
            requestBody.put("disabled_event_ids", disabledArray);

            Log.v("BFStreamManagerService", "UpdateNotificationFilter request body: " + requestBody.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiBaseUrl + "updateNotificationFilters";

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManagerService", response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);
    }

    /**
     * The from and to times are sent as the strings given, so their format is whatever the caller
     * supplies. The reply is only logged.
     */
    public void updateNotificationSchedule(String camera_id, boolean notification_schedule_enabled,
                                           String notification_from_time, String notification_to_time) {

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("token", mToken);
            requestBody.put("camera_id", camera_id);
            requestBody.put("notification_schedule_enabled", notification_schedule_enabled);
            requestBody.put("notification_from_time", notification_from_time);
            requestBody.put("notification_to_time", notification_to_time);

            Log.v("BFStreamManagerService", "updateNotificationSchedule request body: " + requestBody.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiBaseUrl + "notificationSchedule";

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManagerService", response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);
    }

    /**
     * The boolean sent to the settings screen reports whether the request succeeded, not the new
     * privacy state; camera_id is passed back so the screen knows which camera it concerns.
     */
    public void updatePrivacyMode(final String camera_id, boolean privacy_enabled) {

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("token", mToken);
            requestBody.put("camera_id", camera_id);
            requestBody.put("privacy_enabled", privacy_enabled);

            Log.v("BFStreamManagerService", "updatePrivacyMode request body: " + requestBody.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiBaseUrl + "privacy";

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManagerService", response.toString());

                        if (mCameraSettingCallback != null) {
                            mCameraSettingCallback.onPrivacyModeUpdated(true, camera_id);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                        if (mCameraSettingCallback != null) {
                            mCameraSettingCallback.onPrivacyModeUpdated(false, camera_id);
                        }

                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);
    }

    /**
     * The settings screen bound at reply time gets the server JSON, or null on failure. UTF-8 is a
     * charset every Java platform must support, so the early return in the encoding handler is not
     * reached in practice.
     */
    public void validatePrivacyMode(final String camera_id) {

        String url = null;
        try {
            url = ApiBaseUrl + "getPrivacyStatus" + "?token=" + mToken + "&camera_id=" +
                    URLEncoder.encode(camera_id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManagerService", response.toString());

                        if (mCameraSettingCallback != null) {
                            mCameraSettingCallback.onPrivacyModeRetrieved(response, camera_id);
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                        if (mCameraSettingCallback != null) {
                            mCameraSettingCallback.onPrivacyModeRetrieved(null, camera_id);
                        }
                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);

    }

    /**
     * Both success and failure call onLogoutSuccess, so the main activity proceeds with logout
     * whatever the server answers. The body is the shared one, carrying the token from the last
     * mainActivityBind.
     */
    public void logout() {

        String url = ApiBaseUrl + "logout";

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                mLogoutRequestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (mMainActivityStreamCallback != null) {
                            mMainActivityStreamCallback.onLogoutSuccess();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if (mMainActivityStreamCallback != null) {
                            mMainActivityStreamCallback.onLogoutSuccess();
                        }
                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);

    }

    /**
     * Fetches the newest known faces, using now in seconds as the end. The query string begins
     * with "?&", and the token is sent raw as userToken. Failures are only printed.
     */
    public void getKnownFaces(final BFFacialRecognitionServiceCallback callback) {

        final String END_TIMESTAMP = String.valueOf(System.currentTimeMillis() / 1000);

        String requestURL = ApiBaseUrl + "getKnownFaces" + "?&end_timestamp=" + END_TIMESTAMP +
                "&userToken=" + mToken;
        Log.v("FaceManagerService", "Known face request url preview:\n" + requestURL);


        JsonArrayCustomRequest request = new JsonArrayCustomRequest(
                Request.Method.GET,
                requestURL,
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.v("FaceManagerService", "Known face response:\n " + response.toString());

                        if (callback != null) {
                            Log.v("FaceManagerService", "Callback does exist");
                            callback.onKnownFacialRecognitionReceived(response);
                        } else {
                            Log.v("FaceManagerService", "Callback does not exist");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();

                    }
                }
        );

        request.setTag("FACE");

        mRequestQueue.add(request);

    }

    /**
     * Same request as getKnownFaces, but with the caller's timestamp as the end, so passing an
     * older timestamp asks for entries before it.
     */
    public void getMoreKnownFaces(long before_timestamp, final BFFacialRecognitionServiceCallback callback) {

        final String END_TIMESTAMP = String.valueOf(before_timestamp);

        String requestURL = ApiBaseUrl + "getKnownFaces" + "?&end_timestamp=" + END_TIMESTAMP +
                "&userToken=" + mToken;
        Log.v("FaceManagerService", "Known face request url preview:\n" + requestURL);


        JsonArrayCustomRequest request = new JsonArrayCustomRequest(
                Request.Method.GET,
                requestURL,
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.v("FaceManagerService", "Known face response:\n " + response.toString());
                        if (callback != null) {
                            callback.onMoreKnownFacialRecognitionReceived(response);
                        } else {
                            Log.v("FaceManagerService", "Callback does not exist");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();
                    }
                }
        );

        request.setTag("FACE");

        mRequestQueue.add(request);

    }

    /**
     * Same shape as getKnownFaces but against getUnKnownFaces, ending at now in seconds.
     */
    public void getUnknownFaces(final BFFacialRecognitionServiceCallback callback) {

        final String END_TIMESTAMP = String.valueOf(System.currentTimeMillis() / 1000);

        String requestURL = ApiBaseUrl + "getUnKnownFaces" + "?&end_timestamp=" + END_TIMESTAMP +
                "&userToken=" + mToken;
        Log.v("FaceManagerService", "Unknown face request url preview:\n" + requestURL);


        JsonArrayCustomRequest request = new JsonArrayCustomRequest(
                Request.Method.GET,
                requestURL,
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.v("FaceManagerService", "Unknown face response:\n " + response.toString());

                        if (callback != null) {
                            Log.v("FaceManagerService", "Callback does exist");
                            callback.onUnknownFacialRecognitionReceived(response);
                        } else {
                            Log.v("FaceManagerService", "Callback does not exist");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();

                    }
                }
        );

        request.setTag("FACE");

        mRequestQueue.add(request);

    }

    /**
     * Same request as getUnknownFaces, but ending at the caller's timestamp.
     */
    public void getMoreUnknownFaces(long before_timestamp, final BFFacialRecognitionServiceCallback callback) {

        final String END_TIMESTAMP = String.valueOf(before_timestamp);

        String requestURL = ApiBaseUrl + "getUnKnownFaces" + "?&end_timestamp=" + END_TIMESTAMP +
                "&userToken=" + mToken;
        Log.v("FaceManagerService", "Unknown face request url preview:\n" + requestURL);


        JsonArrayCustomRequest request = new JsonArrayCustomRequest(
                Request.Method.GET,
                requestURL,
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.v("FaceManagerService", "Unknown face response:\n " + response.toString());
                        if (callback != null) {
                            callback.onMoreUnknownFacialRecognitionReceived(response);
                        } else {
                            Log.v("FaceManagerService", "Callback does not exist");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();
                    }
                }
        );

        request.setTag("FACE");

        mRequestQueue.add(request);

    }


    /**
     * The token goes in the body under userToken, unlike the other face edits that use token.
     * Failures are only printed.
     */
    public void saveFacialRecognition(final String tag, final String identified_faces_id,
                                      final BFFacialRecognitionServiceCallback callback) {

        String url = ApiBaseUrl + "tagFaces";

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("userToken", mToken);
            requestBody.put("tag", tag);
            requestBody.put("identified_faces_id", identified_faces_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.v("FaceManagerService", "saveFacialRecognition response:\n " + response.toString());

                        if (callback != null) {
                            Log.v("FaceManagerService", "saveFacialRecognition done");
                            callback.onSavedFacialRecognitionSuccess();
                        } else {
                            Log.v("FaceManagerService", "Callback does not exist");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
        );

        request.setTag("FACE");

        mRequestQueue.add(request);
    }

    /**
     * Sends the tag and the ids as a faces array; an empty list sends an empty array. Failures are
     * only printed.
     */
    public void combineFaces(final String tag, ArrayList<String> identified_faces_ids,
                             final BFFacialRecognitionServiceCallback callback) {

        final String url = ApiBaseUrl + "combineFaces";

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("token", mToken);
            requestBody.put("tag", tag);

            JSONArray jsonArrayBody = new JSONArray();
            for (String id : identified_faces_ids) {
                jsonArrayBody.put(id);
            }

            requestBody.put("faces", jsonArrayBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("FaceManagerService", "combine faces response:\n " + response.toString());

                        if (callback != null) {
                            Log.v("FaceManagerService", "combine faces done");
                            callback.onCombinedFacesSuccess();
                        } else {
                            Log.v("FaceManagerService", "Callback does not exist");
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {

                        error.printStackTrace();

                    }
                }
        );

        request.setTag("FACE");

        mRequestQueue.add(request);

    }

    /**
     * Sends exactly the same request as combineFaces. The only difference is the success method
     * called, onCombinedFacesHandlerSuccess, so one receiver can tell the two calls apart.
     */
    public void combineFacesHandler(final String tag, ArrayList<String> identified_faces_ids,
                                    final BFFacialRecognitionServiceCallback callback) {

        final String url = ApiBaseUrl + "combineFaces";

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("token", mToken);
            requestBody.put("tag", tag);

            JSONArray jsonArrayBody = new JSONArray();
            for (String id : identified_faces_ids) {
                jsonArrayBody.put(id);
            }

            requestBody.put("faces", jsonArrayBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("FaceManagerService", "combine faces response:\n " + response.toString());

                        if (callback != null) {
                            Log.v("FaceManagerService", "combine faces done");
                            callback.onCombinedFacesHandlerSuccess();
                        } else {
                            Log.v("FaceManagerService", "Callback does not exist");
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {

                        error.printStackTrace();

                    }
                }
        );

        request.setTag("FACE");

        mRequestQueue.add(request);

    }

    /**
     * The ids go out as a JSON array under identified_faces_id. Failures are only printed.
     */
    public void deleteFaces(ArrayList<String> faceTileIds, final BFFacialRecognitionServiceCallback callback) {

        final String url = ApiBaseUrl + "deleteManyFaces";

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("token", mToken);

            JSONArray jsonArrayBody = new JSONArray();
            for (String id : faceTileIds) {
                jsonArrayBody.put(id);
            }

            requestBody.put("identified_faces_id", jsonArrayBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("FaceManagerService", "Delete faces response:\n " + response.toString());

                        if (callback != null) {
                            Log.v("FaceManagerService", "Delete faces done");
                            callback.onDeleteFacesSuccess();
                        } else {
                            Log.v("FaceManagerService", "Callback does not exist");
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {

                        error.printStackTrace();

                    }
                }
        );

        request.setTag("FACE");

        mRequestQueue.add(request);

    }

    /**
     * Deletes one face by sending its id under the key id.
     */
    public void deleteSingleFaces(String faceTileId, final BFFacialRecognitionServiceCallback callback) {

        final String url = ApiBaseUrl + "deleteSingleFace";

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("token", mToken);
            requestBody.put("id", faceTileId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("FaceManagerService", "delete face response:\n " + response.toString());

                        if (callback != null) {
                            Log.v("FaceManagerService", "delete face done");
                            callback.onDeleteSingleFaceSuccess();
                        } else {
                            Log.v("FaceManagerService", "Callback does not exist");
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {

                        error.printStackTrace();

                    }
                }
        );

        request.setTag("FACE");

        mRequestQueue.add(request);

    }


    /**
     * Uses the current time in whole seconds, as a string, for the timestamp.
     */
    public void getFaceBucket(String identified_faces_id, final BFFacialRecognitionServiceCallback callback) {

        getFaceBucket(identified_faces_id, String.valueOf(System.currentTimeMillis() / 1000), callback);

    }

    /**
     * String.valueOf on a String returns it unchanged, or "null" when it is null. The id and
     * timestamp are appended to the URL raw.
     */
    public void getFaceBucket(final String identified_faces_id, final String timestamp, final BFFacialRecognitionServiceCallback callback) {

        final String END_TIMESTAMP = String.valueOf(timestamp);

        String requestURL = ApiBaseUrl + "getIdentifiedFaces" + "?&token=" + mToken +
                "&identified_faces_id=" + identified_faces_id + "&timestamp=" + END_TIMESTAMP;
        Log.v("FaceManagerService", "face bucket request url preview:\n" + requestURL);


        JsonArrayCustomRequest request = new JsonArrayCustomRequest(
                Request.Method.GET,
                requestURL,
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.v("FaceManagerService", "face bucket response:\n " + response.toString());

                        if (callback != null) {
                            callback.onFetchFaceBucketSuccess(response);
                        } else {
                            Log.v("FaceManagerService", "Callback does not exist");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();

                        // Failure is reported through the same success method, with null in place
                        // of the array.
                        if (callback != null)
                            callback.onFetchFaceBucketSuccess(null);

                    }
                }
        );

        request.setTag("FACE");

        mRequestQueue.add(request);

    }


    /**
     * Reports two values: whether the request succeeded, and the geofencing_enabled value that was
     * requested, not one read back from the server.
     */
    public void updateGeofencing(final String camera_id, final boolean geofencing_enabled) {

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("token", mToken);
            requestBody.put("camera_id", camera_id);
            requestBody.put("geofencing_enabled", geofencing_enabled);

            Log.v("BFStreamManagerService", "updateGeofencingMode request body: " + requestBody.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiBaseUrl + "geofencing";

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManagerService", response.toString());

                        if (mGeofenceCallBack != null) {
                            mGeofenceCallBack.onGeofenceUpdated(true, geofencing_enabled);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                        if (mGeofenceCallBack != null) {
                            mGeofenceCallBack.onGeofenceUpdated(false, geofencing_enabled);
                        }

                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);
    }


    /**
     * Latitude and longitude are sent as the strings given. The geofence screen bound at reply
     * time gets true on success and false on failure.
     */
    public void updateGeofencingCoordinates(String camera_id, String latitude, String longitude) {

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("token", mToken);
            requestBody.put("camera_id", camera_id);
            requestBody.put("latitude", latitude);
            requestBody.put("longitude", longitude);

            Log.v("BFStreamManagerService", "update geofencing coordinates request body: " +
                    requestBody.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiBaseUrl + "geofencingCoordinates";

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManagerService", response.toString());

                        if (mGeofenceCallBack != null) {
                            mGeofenceCallBack.onGeofenceCoordinatesUpdated(true);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if (mGeofenceCallBack != null) {
                            mGeofenceCallBack.onGeofenceCoordinatesUpdated(false);
                        }
                    }
                }

        );

        request.setTag("STREAM");

        mRequestQueue.add(request);
    }


    /**
     * The main activity gets (true, storage) on success and (false, -1.0) on failure. A reply
     * without a numeric storage field prints the exception and reports nothing at all.
     */
    public void getStorageSpace() {

        String url = ApiBaseUrl + "getUserStorage" + "?token=" + mToken;
        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // org.json's getDouble also accepts a numeric string, so "12.5" and
                            // 12.5 both parse to 12.5.
                            Double space = response.getDouble("storage");
                            if (mMainActivityStreamCallback != null) {
                                mMainActivityStreamCallback.onStorageSpaceReceived(true, space);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();
                        if (mMainActivityStreamCallback != null) {
                            mMainActivityStreamCallback.onStorageSpaceReceived(false, -1.0);
                        }
                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);
    }


    /**
     * Requires a bound camera and reports to the fragment bound at call time.
     */
    public void fetchRTMPUrl(String device_id, String camera_id) {

        // check if this camera id does exist
        int index = mCameraIds.indexOf(camera_id);

        if (index == -1) {
            Log.e("BFStreamManagerService", "fetchRTMPUrl(String): camera " + camera_id + " does not exist");
            return;
        }

        final BFStreamServiceCallback callback = mBFStreamServiceCallbacks.get(index);

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("token", mToken);
            requestBody.put("device_id", device_id);
            requestBody.put("camera_id", camera_id);

            Log.v("BFStreamManagerService", "fetching RTMP url request body: " + requestBody.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiBaseUrl + "setupAudioToCamera";

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManagerService", response.toString());

                        String rtmp_url = "";
                        try {
                            rtmp_url = response.getString("url");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (callback != null) {
                            callback.onRTMPUrlReceived(true, rtmp_url);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if (callback != null) {
                            // On failure the second argument is the endpoint address built above,
                            // not an RTMP URL, so receivers need to check the boolean first.
                            callback.onRTMPUrlReceived(false, url);
                        }
                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);
    }

    /**
     * Keeps only cameras that are non-null, not in privacy mode and online, and sends nothing when
     * none remain. For example, [A in privacy, B online, C offline] sends ["B"]. The result goes
     * to the main activity bound at reply time.
     */
    public void startAllStream(ArrayList<BFCamera> cameras) {

        ArrayList<String> camera_ids = new ArrayList<>();
        for (BFCamera camera: cameras){
            if (camera != null && !camera.getPrivacy() && camera.isOnline()){
                camera_ids.add(camera.getId());
            }
        }

        if (camera_ids.size()==0){
            return;
        }

        String url = ApiBaseUrl + "start_stream_all";

        JSONObject requestBody = new JSONObject();

        try {
            requestBody.put("token", mToken);

            JSONArray jsonArray = new JSONArray();

            for (String id : camera_ids) {
                jsonArray.put(id);
            }

            // The key camera_id holds an array here, while stopAllStream uses camera_ids. The
            // device id is the literal "android_id" rather than the id given to mainActivityBind.
            requestBody.put("camera_id", jsonArray);
            requestBody.put("device_id", "android_id");
            requestBody.put("streamQuality", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The declared type is JsonObjectRequest, so JsonObjectRequestEmptyResponse extends
        // Volley's JsonObjectRequest.
        JsonObjectRequest request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManagerService", "**start all stream response:\n " + response.toString());

                        if (mMainActivityStreamCallback != null) {
                            mMainActivityStreamCallback.onStartAllStreamSuccess(response);
                        } else {
                            Log.v("BFStreamManagerService", "Callback does not exist");
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {

                        error.printStackTrace();

                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);

    }

    /**
     * Uses the same filter as startAllStream and sends nothing when no camera qualifies. On
     * success the main activity is told through onStopAllStreamSuccess.
     */
    public void stopAllStream(ArrayList<BFCamera> cameras) {

        ArrayList<String> camera_ids = new ArrayList<>();
        for (BFCamera camera: cameras){
            if (camera != null && !camera.getPrivacy() && camera.isOnline()){
                camera_ids.add(camera.getId());
            }
        }

        if (camera_ids.size()==0){
            return;
        }

        String url = ApiBaseUrl + "stop_stream_all";

        JSONObject requestBody = new JSONObject();

        try {
            requestBody.put("token", mToken);

            JSONArray jsonArray = new JSONArray();

            for (String id : camera_ids) {
                jsonArray.put(id);
            }


            // The ids go out under camera_ids, together with the literal device id "android_id".
            requestBody.put("camera_ids", jsonArray);
            requestBody.put("device_id", "android_id");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.e("BFStreamManagerService", "**stop all stream sent");

                        if (mMainActivityStreamCallback != null) {
                            mMainActivityStreamCallback.onStopAllStreamSuccess();
                        } else {
                            Log.v("BFStreamManagerService", "Callback does not exist");
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {

                        error.printStackTrace();

                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);

        // Every bound camera's handler is cleared right after queuing, whether or not that camera
        // was in the request.
        for (Handler handler: mHandlers){
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Requires a bound camera. Both the reply and any failure are only logged.
     */
    public void startLiveStreamRecording(String camera_id) {

        Log.e("Stream**", "start live stream record...");

        // check if this camera id does exist
        int index = mCameraIds.indexOf(camera_id);

        if (index == -1) {
            Log.e("BFStreamManagerService", "startLiveStreamRecording(String): camera " + camera_id + " does not exist");
            return;
        }

        JSONObject requestBody = new JSONObject();

        try {
            requestBody.put("token", mToken);
            requestBody.put("camera_id", camera_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                ApiBaseUrl + "startLiveStreamRecording",
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManagerService", "Started Live Stream Recording: " + response.toString());

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {

                        Log.v("BFStreamManagerService", "Start live Stream failed");
                        Log.v("BFStreamManagerService", "Request body: " + mStartStreamRequestBody.toString());

                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);

    }

    /**
     * Requires a bound camera; like the start call, the outcome is only logged.
     */
    public void stopLiveStreamRecording(String camera_id) {

        Log.e("Stream**", "stop live stream record...");

        // check if this camera id does exist
        int index = mCameraIds.indexOf(camera_id);

        if (index == -1) {
            Log.e("BFStreamManagerService", "stopLiveStreamRecording(String): camera " + camera_id + " does not exist");
            return;
        }

        JSONObject requestBody = new JSONObject();

        try {
            requestBody.put("token", mToken);
            requestBody.put("camera_id", camera_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                ApiBaseUrl + "stopLiveStreamRecording",
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManagerService", "Stoppeded Live Stream Recording: " + response.toString());

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {

                        Log.v("BFStreamManagerService", "Stop live Stream failed");
                        Log.v("BFStreamManagerService", "Request body: " + mStartStreamRequestBody.toString());

                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);

    }

    /**
     * Sends no bound-camera check. The callback receives a signed video URL and a signed thumbnail
     * URL together with position, and only when both parse.
     */
    public void getTimelineURL(String camera_id, String video_id, final int position,
                               final BFStreamServiceCallback callback) {

        String url;
        try {
            url = ApiBaseUrl + "get_timeline_video_url" + "?token=" + mToken + "&camera_id="
                    + URLEncoder.encode(camera_id, "UTF-8") + "&video_id=" + video_id;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If encoding fails, the URL is empty and the request is still queued.
            url = "";
        }

        Log.v("BFStreamManagerService", url);

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        String signedURL = "";
                        String signedThumbnailURL = "";

                        String video_url="";
                        String thumbnail_url="";

                        String aws_algorithm="";
                        String aws_date="";
                        String aws_header="";
                        String aws_expires="";
                        String aws_cred="";
                        String aws_sign="";

                        String aws_thumb_algorithm="";
                        String aws_thumb_date="";
                        String aws_thumb_header="";
                        String aws_thumb_expires="";
                        String aws_thumb_cred="";
                        String aws_thumb_sign="";

                        // signed video url

                        try {
                            // A reply without a video_recording object, or a missing field inside
                            // it, jumps to a handler that prints the exception; no callback is
                            // made.
                            JSONObject videoRecording = response.getJSONObject("video_recording");

                            try {
                                video_url = videoRecording.getString("url");
                                aws_algorithm = videoRecording.getString("algorithm");

                                aws_date = videoRecording.getString("date");

                                aws_header = videoRecording.getString("header");
                                aws_expires = videoRecording.getString("expires");
                                aws_cred = videoRecording.getString("cred");
                                aws_sign = videoRecording.getString("sign");

                                // An empty algorithm ends the handler without any callback.
                                if (aws_algorithm.isEmpty()) {
                                    return;
                                }

                                aws_algorithm += "&";
                                aws_date += "&";
                                aws_header += "&";
                                aws_expires += "&";
                                aws_cred += "&";
                                video_url += "?";

                                // Joins the parts in SigV4 query form. For example, url "v",
                                // algorithm "A", date "D", header "H", expires "E", cred "C" and
                                // sign "S" give
                                // "v?X-Amz-Algorithm=A&X-Amz-Date=D&X-Amz-SignedHeaders=H&X-Amz-Expires=E&X-Amz-Credential=C&X-Amz-Signature=S".
                                // The values are not URL-encoded, so the server must send them
                                // already encoded.
                                signedURL = video_url + "X-Amz-Algorithm=" + aws_algorithm + "X-Amz-Date=" + aws_date +
                                        "X-Amz-SignedHeaders=" + aws_header + "X-Amz-Expires=" +
                                        aws_expires + "X-Amz-Credential=" + aws_cred + "X-Amz-Signature=" +
                                        aws_sign;


                                Log.v("BFStreamManagerService", "Returning new URL: " + signedURL);

                                // signed thumbnail url

                                try {
                                    // A missing thumbnail object or field prints the exception,
                                    // and the already built video URL is never delivered.
                                    JSONObject thumbnail = response.getJSONObject("thumbnail");

                                    try {
                                        thumbnail_url = thumbnail.getString("url");
                                        aws_thumb_algorithm = thumbnail.getString("algorithm");

                                        aws_thumb_date = thumbnail.getString("date");

                                        aws_thumb_header = thumbnail.getString("header");
                                        aws_thumb_expires = thumbnail.getString("expires");
                                        aws_thumb_cred = thumbnail.getString("cred");
                                        aws_thumb_sign = thumbnail.getString("sign");

                                        // As for the video, an empty thumbnail algorithm ends the
                                        // handler without a callback.
                                        if (aws_thumb_algorithm.isEmpty()) {
                                            return;
                                        }

                                        aws_thumb_algorithm += "&";
                                        aws_thumb_date += "&";
                                        aws_thumb_header += "&";
                                        aws_thumb_expires += "&";
                                        aws_thumb_cred += "&";
                                        thumbnail_url += "?";

                                        // Built in the same order and format as the video URL,
                                        // from the thumbnail's own fields.
                                        signedThumbnailURL = thumbnail_url + "X-Amz-Algorithm=" +
                                                aws_thumb_algorithm + "X-Amz-Date=" + aws_thumb_date +
                                                "X-Amz-SignedHeaders=" + aws_thumb_header + "X-Amz-Expires=" +
                                                aws_thumb_expires + "X-Amz-Credential=" + aws_thumb_cred + "X-Amz-Signature=" +
                                                aws_thumb_sign;


                                        Log.v("BFStreamManagerService", "Returning new thumbnailURL: " + signedThumbnailURL);

                                        // The callback is reached only after both URLs are built,
                                        // so a caller never receives one without the other.
                                        if (callback != null) {
                                            callback.onTimelineVideoURLReceived(signedURL, position, signedThumbnailURL);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();
                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);
    }

    /**
     * Sends the same privacy request as updatePrivacyMode, but reports (succeeded, camera_id) to
     * the callback passed in instead of the bound settings screen.
     */
    public void updatePrivacyModeGeofenceHandler(final String camera_id, boolean privacy_enabled, final BFCameraManageServiceCallback callback) {

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("token", mToken);
            requestBody.put("camera_id", camera_id);
            requestBody.put("privacy_enabled", privacy_enabled);

            Log.v("BFStreamManagerService", "updatePrivacyMode request body: " + requestBody.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiBaseUrl + "privacy";

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.PUT,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManagerService", response.toString());

                        if (callback != null) {
                            callback.onPrivacyModeUpdated(true, camera_id);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                        if (callback != null) {
                            callback.onPrivacyModeUpdated(false, camera_id);
                        }

                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);
    }

    /**
     * Sends the same getPrivacyStatus request as validatePrivacyMode but reports to the caller's
     * callback, giving it the reply JSON or null on failure.
     */
    public void validatePrivacyModeGeofenceHandler(final String camera_id, final BFCameraManageServiceCallback callback) {

        String url = null;
        try {
            url = ApiBaseUrl + "getPrivacyStatus" + "?token=" + mToken + "&camera_id=" +
                    URLEncoder.encode(camera_id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.v("BFStreamManagerService", response.toString());

                        if (callback != null) {
                            callback.onPrivacyModeRetrieved(response, camera_id);
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                        if (callback != null) {
                            callback.onPrivacyModeRetrieved(null, camera_id);
                        }
                    }
                }
        );

        request.setTag("STREAM");

        mRequestQueue.add(request);

    }


    /**
     * Returned by onBind; getService gives the bound client the outer service instance so it can
     * call the request methods directly.
     */
    class LocalBinder extends Binder {

        BFStreamManagerService getService() {
            return BFStreamManagerService.this;
        }
    }


}
