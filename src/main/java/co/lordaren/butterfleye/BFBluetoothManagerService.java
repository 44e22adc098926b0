/*
 * Bound service that finds cameras over Bluetooth LE and routes per-camera actions to
 * BLEConnection objects kept in a map keyed by camera id. Each scan filters on one service UUID
 * and is stopped after at most 10 seconds. Below SDK 21 it uses the legacy adapter API, and from
 * SDK 21 on it uses BluetoothLeScanner. In an open scan started by addCamera, a nearby unknown
 * camera is added to the map and reported to the activity set through bindMainActivity. In a scan
 * for one camera id, the matching camera gets its device and a GATT connection. onAddCameraSuccess
 * and onAddCameraFail finish an open-scan addition once the activity has handled the request.
 */
package co.lordaren.butterfleye;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BFBluetoothManagerService extends Service {
    /**
     * Set by bindMainActivity; receives detection, ownership and add-camera events produced during
     * scans.
     */
    private BFBluetoothServiceCallback mMainActivityCallback;

    /**
     * Operations a BLEConnection can be asked to run; startAction runs UNREGISTER at once,
     * skipping the connection-state checks.
     */
    enum BLEAction {
        IDENTIFY,
        WIFI_QUERY,
        CLOUD_URL_SET,
        WIFI_SET,
        WIFI_CHECK,
        UNREGISTER,
        NONE
    }

    public BFBluetoothManagerService() {
        Log.v("BFBluetoothManager", "Bluetooth service in construction");
    }
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True from scanBLEDevice until stopScan, including the full 10 s window when the adapter was
     * off and no scan started; it blocks overlapping scans.
     */
    private boolean mIsScanning = false;
    /**
     * Set while one detected camera is being handled, so later scan results are dropped. It is
     * cleared when that result is rejected, on add failure, when no activity is bound, or at the
     * next scan start.
     */
    private boolean mIsProcessingScan = false;
    /**
     * Maps camera id to connection. setCameraList replaces all entries, while scans and
     * onAddCameraFail add or remove single entries.
     */
    private Map<String, BLEConnection> mConnections = new HashMap<>();
    private BluetoothAdapter.LeScanCallback mLeScanCallbackCompat;
    @RequiresApi(21)
    private ScanCallback mLeScanCallback;
    private final IBinder mBinder = new LocalBinder();
    private Handler mHandler = new Handler();
    private Context context;

    /**
     * Lets a client in the same process reach the service object directly after binding.
     */
    class LocalBinder extends Binder {
        BFBluetoothManagerService getService() {
            return BFBluetoothManagerService.this;
        }
    }

    @Override
    public void onCreate() {
        Log.v("BFBluetoothManager", "Bluetooth manager service up and running");
        context = getApplicationContext();

        // Get a reference to BluetoothAdapter through BluetoothManager.
        BluetoothManager bluetoothManager = null;
        try {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        } catch (Exception e){
            e.printStackTrace();
        }

        // Either a missing system service or a failed lookup leaves the adapter null; scanning and
        // isEnabled check for this.
        if (bluetoothManager == null) {
            mBluetoothAdapter = null;
        } else {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (mBluetoothAdapter != null &&!mBluetoothAdapter.isEnabled()) {
            Log.e("BFBluetoothManager", "Bluetooth not enabled");
        }
        else if (mBluetoothAdapter == null) {
            Log.e("BFBluetoothManager", "Bluetooth adapter not available");
        }
    }
    public boolean isEnabled() {
        return mBluetoothAdapter != null &&mBluetoothAdapter.isEnabled();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void stopBLEScan() {
        stopScan();
    }

    public void addCamera() {
        scanBLEDevice(null);
    }

    /**
     * Unknown camera ids are logged and dropped. UNREGISTER runs at once. Any other action runs if
     * the connection's service is available, connects GATT if the device was already detected, and
     * otherwise starts a scan for this camera.
     */
    public void startAction(@NonNull final BLEAction action, @NonNull String cameraId, @Nullable final BFBluetoothServiceCallback callback, @Nullable BFWifi wifi) {
        BLEConnection connection = mConnections.get(cameraId);
        if (connection == null) {
            Log.e("BFBluetoothManager", "Unknown camera, abandon action");
            return;
        }

        // Action, callback and Wi-Fi settings are stored on the connection before any of the paths
        // below run.
        connection.setAction(action);
        connection.setCallback(callback);
        connection.setWifi(wifi);
        if (action == BLEAction.UNREGISTER) {
            Log.v("BLEConnection", "Unregister callback");
            connection.executeAction();
            return;
        }

        if (connection.getServiceAvailability()) {
            connection.executeAction();
        } else if (connection.isDeviceDetected()) {
            connection.connectGatt();
        } else {
            scanBLEDevice(cameraId);
        }
    }

    /**
     * Null leaves the map untouched. Otherwise every existing connection is dropped and a fresh
     * BLEConnection is made for each camera, with a later duplicate id replacing the earlier one.
     */
    public void setCameraList(ArrayList<BFCamera> cameraList) {
        if (cameraList == null)
            return;
        mConnections.clear();
        for (BFCamera camera : cameraList) {
            Log.v("BFBluetoothManager", "Adding camera: " + camera.getId());
            mConnections.put(camera.getId(), new BLEConnection(this, camera.getId()));
        }
    }

    public void clearCameraList() {
        Log.v("BFBluetoothManager", "clearing camera list");
        mConnections.clear();
    }

    public void bindMainActivity(@NonNull MainActivity activity) {
        mMainActivityCallback = activity;
    }
    /**
     * A null target means an open search for new cameras; a non-null id searches for that one
     * camera.
     */
    private void scanBLEDevice(@Nullable final String targetCameraId) {
        // Only one scan runs at a time; a call during a running scan is ignored, along with its
        // target.
        if (mIsScanning) {
            return;
        }

        // The 10 s stop is posted before the adapter check, so the scanning flag set below is
        // cleared even when no scan actually starts.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, 10000L);
        mIsScanning = true;
        mIsProcessingScan = false;

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
            return;
        Log.v("BFBluetoothManager", "Start BLE scan with SKD: " + Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT < 21) {
            mLeScanCallbackCompat = new BluetoothAdapter.LeScanCallback() {
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
                {
                    onBluetoothScanReceived(device, rssi, scanRecord, targetCameraId);
                }
            };
            // Both API branches filter on the same service UUID, so only matching advertisers
            // reach onBluetoothScanReceived.
            UUID[] uuids = {UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")};
            mBluetoothAdapter.startLeScan(uuids, mLeScanCallbackCompat);
        } else {
            mLeScanCallback = new ScanCallback() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public void onScanResult(int callbackType, ScanResult result) {
                    final int rssi = result.getRssi();
                    final BluetoothDevice device = result.getDevice();
                    ScanRecord scanRecord = result.getScanRecord();
                    // Results without a scan record are dropped, since the camera id is read from
                    // its bytes.
                    if (scanRecord == null)
                        return;
                    final byte[] recordBytes = scanRecord.getBytes();
                    onBluetoothScanReceived(device, rssi, recordBytes, targetCameraId);
                }
            };

            List<ScanFilter> filters = new ArrayList<>();
            ScanFilter.Builder builder = new ScanFilter.Builder();
            builder.setServiceUuid(ParcelUuid.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"));
            filters.add(builder.build());
            ScanSettings settings = new ScanSettings.Builder().build();
            mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, mLeScanCallback);
        }
    }

    private void stopScan() {
        if (mIsScanning) {
            Log.v("BFBluetoothManager", "Stop BLE scan");
            mIsScanning = false;
            if (mBluetoothAdapter==null || !mBluetoothAdapter.isEnabled())
                return;
            if (Build.VERSION.SDK_INT < 21) {
                if (mLeScanCallbackCompat != null)
                    mBluetoothAdapter.stopLeScan(mLeScanCallbackCompat);
            } else {
                BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (scanner != null && mLeScanCallback != null)
                    scanner.stopScan(mLeScanCallback);
            }
        }
    }

    private void onBluetoothScanReceived(final BluetoothDevice device, int rssi, byte[] scanRecord, @Nullable String targetCameraId) {
        Log.v("BFBluetoothManager", "Detected device name: " + device.getName() + " rssi: " + rssi);
        // Only one camera is handled at a time, and devices whose names fail the prefix check are
        // ignored.
        if (!isBFCamera(device.getName()) || mIsProcessingScan)
            return;
        mIsProcessingScan = true;

        String cameraId = getCameraIdFromScanRecord(scanRecord);
        if (cameraId == null) {
            Log.e("BFBluetoothManager", "Invalid camera id scanned");
            mIsProcessingScan = false;
            return;
        }

        // Targeted scan: the found camera gets its device and a GATT connection, and the scan
        // ends. mIsProcessingScan stays set until the next scan starts.
        if (targetCameraId != null && cameraId.equals(targetCameraId)) {
            BLEConnection connection = mConnections.get(cameraId);
            connection.setDevice(device);
            connection.connectGatt();
            stopScan();
        } else if (targetCameraId == null && mConnections.get(cameraId) == null) {
            // An unknown camera in an open scan must be stronger than -55 dBm: -50 passes, while
            // -55 or -60 is skipped.
            if (rssi <= -55) {
                mIsProcessingScan = false;
                return;
            }

            mMainActivityCallback.onUnknownCameraDetected();
            // The connection is stored before the request, so onAddCameraFail or a missing
            // activity can remove it by id.
            BLEConnection connection = new BLEConnection(this, cameraId);
            connection.setDevice(device);
            mConnections.put(cameraId, connection);
            sendNewCameraRequest(cameraId);
        } else if (targetCameraId == null && mConnections.get(cameraId)!= null && rssi >= -45) {
            Log.e("BFBluetoothManager", "Camera claimed, " + cameraId + " camera list size: " + mConnections.size());
            mMainActivityCallback.onUnknownCameraDetected();
            mMainActivityCallback.onCameraOwned(cameraId);
        } else {
            Log.e("BFBluetoothManager", "Camera is not the target, keep scanning");
            mIsProcessingScan = false;
        }
    }

    private boolean isBFCamera(String name) {
        String devicePrefix = "butterfleye";
        // Matches only names longer than the prefix that start with it, so "butterfleye1" matches
        // but "butterfleye" alone does not.
        if (name == null || name.length() <= devicePrefix.length())
            return false;
        return name.substring(0, devicePrefix.length()).equals(devicePrefix);
    }

    private String getCameraIdFromScanRecord(byte[] scanRecord) {
        String cameraId = "";
        // The record must be at least 56 bytes. Bytes 50–55 become six lowercase hex pairs joined
        // by colons, e.g. "0a:1b:2c:3d:4e:5f". A shorter record gives null, which the caller skips.
        if (scanRecord == null || scanRecord.length < 56)
            return null;
        byte[] bfByte = Arrays.copyOfRange(scanRecord, 50, 56);

        for (int i = 0; i < bfByte.length; i++) {
            // Formatter treats a negative byte as unsigned, so -1 becomes "ff" and every pair has
            // two digits.
            cameraId += String.format("%02x", bfByte[i]);
            if (i != bfByte.length - 1)
                cameraId += ":";
        }
        return cameraId;
    }

    private void sendNewCameraRequest(String cameraId){
        // Without a bound activity, the new entry is removed and the processing flag is cleared,
        // so the running scan can handle another camera.
        if (mMainActivityCallback != null){
            mMainActivityCallback.sendNewCameraRequest(cameraId);
            Log.v("BFBluetoothManager", "Send add camera request " + cameraId);
        } else {
            mConnections.remove(cameraId);
            mIsProcessingScan = false;
        }
    }

    /**
     * Ends the scan; the connection added at detection stays in the map.
     */
    public void onAddCameraSuccess(String cameraId) {
        stopScan();
    }

    /**
     * Removes the entry added at detection and clears the processing flag, so the running scan can
     * try another camera.
     */
    public void onAddCameraFail(String cameraId) {
        mConnections.remove(cameraId);
        mIsProcessingScan = false;
    }
}
