/*
 * Declares result hooks for streaming and the event feed: URL and storage queries with success
 * flags, stream start and stop for one or all cameras, feed listing and event deletion, download
 * and timeline video URLs, user profile and subscription, logout, and a multiple sign-in alert. A
 * failed start carries camera id, index and timestamp.
 */
package co.lordaren.butterfleye;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

interface BFStreamServiceCallback {
    void onRTMPUrlReceived(boolean success, String baseUrl);
    void onStorageSpaceReceived(boolean success, Double freeSpace);
    void onFeedEventReceived(JSONArray response);
    void onDeleteEventResult(FeedEventItem json);
    void onDeleteMultipleEventResult(ArrayList<FeedEventItem> itemList);
    void onStartTranscodingSuccess(int cameraIndex);
    void onStartStreamFailed(String cameraId, int cameraIndex, String timestamp);
    void onStartStreamSuccess(String cameraId);
    void onStopStreamSuccess();
    void onVideoDownloadUrlReceived(String url);
    void onUserProfileReceived(JSONObject profile);
    void onUserSubscriptionReceived(JSONObject subscription);
    void onTimelineVideoURLReceived(String timestamp, int wid, String response);
    void onMultipleSignInAlert();
    void onLogoutSuccess();
    void onStartStreamAllSuccess(String cameraId, String url);
    void onStartAllStreamSuccess(JSONObject cameraUrl);
    void onStopAllStreamSuccess();
}
