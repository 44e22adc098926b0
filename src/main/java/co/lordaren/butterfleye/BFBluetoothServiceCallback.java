/*
 * Events the Bluetooth layer reports to the activity: camera detection and ownership, add
 * requests, Wi-Fi results and setup completions.
 */
package co.lordaren.butterfleye;

import java.util.ArrayList;

interface BFBluetoothServiceCallback {
    void sendNewCameraRequest(String cameraId);
    void onWifiListReceived(ArrayList<BFWifi> wifiList);
    void onWifiStateReceived(int state);
    void onCameraURLSet();
    void onWifiSet();
    void onUnknownCameraDetected();
    void onCameraOwned(String cameraId);
}
