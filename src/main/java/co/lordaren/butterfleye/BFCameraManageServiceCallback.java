/*
 * Declares the result hooks for camera management: removal, addition with a firmware version or an
 * error message, status data with a status code, privacy mode, notification filters, renaming and
 * firmware version.
 */
package co.lordaren.butterfleye;

import org.json.JSONObject;

interface BFCameraManageServiceCallback {
    void onRemoveCameraSuccess();
    void onCameraStatusReceived(JSONObject data, int statusCode);
    void onPrivacyModeUpdated(boolean privacy, String cameraId);
    void onPrivacyModeRetrieved(JSONObject settings, String cameraId);
    void onCameraNotificationFilterReceived(JSONObject settings);
    void onCameraRenameSuccess(String newName);
    void onAddCameraSuccess(String firmwareVersion);
    void onAddCameraFail(String errorMsg);
    void onFirmwareVersionReceived(String firmware);
}
