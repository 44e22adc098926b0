/*
 * Declares result hooks for geofencing and privacy: toggles and coordinate updates report success
 * flags, and timeline additions carry a feed event.
 */
package co.lordaren.butterfleye;

import org.json.JSONObject;

interface BFGeofenceServiceCallback {
    void onGeofenceUpdated(boolean success, boolean enabled);
    void onGeofenceCoordinatesUpdated(boolean success);
    void onGeofenceTimelineAdded(boolean success, String feedEvent);
    void onPrivacyModeUpdated(boolean privacy, String timeline, boolean fromStream);
    void onPrivacyModeRetrieved(JSONObject data, String timeline);
}
