/*
 * Shows and edits the settings of one camera passed in the launch intent, and hands the possibly
 * changed camera back to the caller when the screen closes. Binding the stream service in onCreate
 * leads to a status request. Its reply in onCameraStatusReceived fills the views, wires most click
 * handlers, and asks for the latest firmware version, which onFirmwareVersionReceived compares
 * with the camera's version. The Bluetooth service is bound only after the stream service
 * connects. The identify and Wi-Fi actions record themselves in bluetoothAction so they can be
 * replayed after a permission grant or after Bluetooth is turned on. Privacy changes go through a
 * request, a delayed validation and a final check in onPrivacyModeRetrieved, and removal goes from
 * stopping the stream to removing the camera to local cleanup.
 */
package co.lordaren.butterfleye;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraSettingActivity extends AppCompatActivity
        implements BFCameraManageServiceCallback, BFStreamServiceCallback, BFBluetoothServiceCallback {

    /**
     * Camera being edited, read from the "camera" extra and returned in the result intent, so
     * edits made here reach the caller only through wrapUp. onCreate reads it without a null
     * check, so the launch intent must carry it.
     */
    private BFCamera mCamera;
    /**
     * Position of the camera in the caller's list, passed back unchanged in wrapUp.
     */
    private int mCameraIndex;
    /**
     * Set when mConnectionStream connects; callers check streamManagerServiceBound as well before
     * using it.
     */
    private BFStreamManagerService mStreamManagerService;
    private boolean streamManagerServiceBound = false;
    /**
     * Stays null until startBluetoothService has bound the service and mConnectionBluetooth has
     * run.
     */
    protected BFBluetoothManagerService mBluetoothManagerService;
    protected boolean bluetoothManagerServiceBound = false;
    /**
     * Gates the geofence screen and is forwarded to the notification screen.
     */
    private boolean mIsPremium = false;
    private View mRootView;
    /**
     * Rebuilt on each status reply, so the notification screen always opens with the schedule from
     * the latest reply.
     */
    private Intent mNotificationSettingIntent;
    /**
     * Privacy value last requested. It is used to revert the switch on failure and to check the
     * state reported back by the service.
     */
    private boolean mPrivacyToSet = false;
    /**
     * Alias for the activity, usable inside anonymous listeners where this would mean the
     * listener.
     */
    private CameraSettingActivity self = this;
    /**
     * Created on the activity's thread, so its runnables run on the main thread; onDestroy drops
     * everything still pending on it.
     */
    private Handler mHandler = new Handler();
    /**
     * Progress toast for a privacy update, kept so it can be cancelled once the outcome is known.
     */
    private Toast mToast;
    /**
     * Action to replay once permissions are granted or Bluetooth is enabled; null means nothing is
     * pending.
     */
    private BluetoothAction bluetoothAction;

    /**
     * The two actions that need permissions, a bound Bluetooth service and an enabled adapter
     * before they can run.
     */
    private enum BluetoothAction {
        IDENTIFY, WIFI;
    }

    /**
     * Reads the extras, sets up the toolbar and the buttons that don't depend on status, decides
     * whether a recent firmware update still locks the settings, and binds the stream service.
     * Views that need camera status are filled later in onCameraStatusReceived.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_setting);
        mRootView = findViewById(R.id.root_view);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCamera = extras.getParcelable("camera");
            mCameraIndex = extras.getInt("camera_index", 0);
            mIsPremium = extras.getBoolean("is_premium", false);
        }

        Log.v("CameraSettingActivity", "Camera intent args recovery report: \n"
                + "camera: " + (mCamera != null ? mCamera.toString() : "null"));

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        TextView identify = findViewById(R.id.identify_camera);
        identify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                identify();
            }
        });

        TextView wifiSetting = findViewById(R.id.wifi_setting);
        wifiSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWifi();
            }
        });

        // The row is hidden, but the camera URL view still gets its text and click handler.
        TableRow cameraUrlRow = findViewById(R.id.camera_url_row);
        cameraUrlRow.setVisibility(View.GONE);
        SharedPreferences sharedPreferences = getSharedPreferences("app_url", MODE_PRIVATE);
        // Falls back to the api_base_url string resource when nothing is stored under "app_url".
        String appUrl = sharedPreferences.getString("app_url", getString(R.string.api_base_url));

        TextView cameraUrl = findViewById(R.id.camera_url);
        cameraUrl.setText(stripHttp(appUrl));

        cameraUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Bluetooth service is bound only after the stream service connects, so this
                // does nothing before that point.
                if (mBluetoothManagerService != null && bluetoothManagerServiceBound) {
                    mBluetoothManagerService.startAction(BFBluetoothManagerService.BLEAction.CLOUD_URL_SET,
                            mCamera.getId(), self, null);
                }
            }
        });

        final TextView firmwareUpdate = findViewById(R.id.firmware_update);
        final LinearLayout firmwareUpdateNotice = findViewById(R.id.firmware_update_notice);
        firmwareUpdateNotice.setVisibility(View.GONE);
        firmwareUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mStreamManagerService != null && streamManagerServiceBound) {
                    // Requests the update, shows the notice, locks the controls, stamps the
                    // current time and closes through wrapUp, so the caller receives the camera
                    // with the new stamp.
                    mStreamManagerService.updateFirmware(mCamera.getId());
                    firmwareUpdateNotice.setVisibility(View.VISIBLE);
                    disableSettings();

                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    // The stamp is in seconds since the epoch, the same unit as the five-minute
                    // check below. A UTC calendar gives the same epoch value as any other time
                    // zone.
                    mCamera.setLastUpdateTime(cal.getTimeInMillis() / 1000);
                    wrapUp();
                }
            }
        });
        // Starts disabled with the up-to-date text. onFirmwareVersionReceived enables it only when
        // a newer version is reported.
        firmwareUpdate.setEnabled(false);
        firmwareUpdate.setText(R.string.firmware_update_to_date);

        // If an update started within the last 300 seconds, settings stay locked and the notice
        // stays visible. For example, a stamp 120 s old locks the screen, and a stamp 301 s old
        // does not. A value of zero or less means no update is recorded.
        long lastTimeUpdated = mCamera.getLastUpdateTime();
        if (lastTimeUpdated > 0) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            long curr = cal.getTimeInMillis() / 1000;
            if (curr - lastTimeUpdated <= 5 * 60) {
                disableSettings();
                firmwareUpdateNotice.setVisibility(View.VISIBLE);
            }
        }

        Intent intentStream = new Intent(this, BFStreamManagerService.class);
        // Binding is asynchronous. mConnectionStream requests the status and then binds the
        // Bluetooth service.
        bindService(intentStream, mConnectionStream, Context.BIND_AUTO_CREATE);

        // The audio switch depends only on local preferences, so it is set up without waiting for
        // any service.
        setupAudioSwitch();
    }

    private String stripHttp(String url) {
        return url.replace("https://", "").replace("http://", "").replace(":5000/", "");
    }

    /**
     * Detaches the activity from the stream service before unbinding, stops any BLE scan, unbinds
     * Bluetooth, and clears mHandler so a delayed privacy validation or status refetch can't run
     * after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (streamManagerServiceBound) {
            mStreamManagerService.unbindCameraSettingActivity();
            unbindService(mConnectionStream);
            streamManagerServiceBound = false;
            mStreamManagerService = null;
        }

        // Checked on the reference rather than the bound flag, so the scan is also stopped after
        // an unexpected disconnect, which keeps the reference.
        if (mBluetoothManagerService != null) {
            mBluetoothManagerService.stopBLEScan();
        }

        if (bluetoothManagerServiceBound) {
            unbindService(mConnectionBluetooth);
            bluetoothManagerServiceBound = false;
            mBluetoothManagerService = null;
        }

        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Any menu item, including the home-as-up arrow, returns the result through wrapUp before the
     * default handling runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        wrapUp();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters the camera from the Bluetooth service if a reference exists, then returns the
     * camera and index with restart false and finishes. onRemoveCameraSuccess returns restart true
     * and no camera instead.
     */
    private void wrapUp() {
        if (mBluetoothManagerService != null) {
            mBluetoothManagerService.startAction(BFBluetoothManagerService.BLEAction.UNREGISTER, mCamera.getId(), null, null);
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("restart", false);
        resultIntent.putExtra("camera", mCamera);
        resultIntent.putExtra("camera_index", mCameraIndex);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Handles 106 (rename) and 116 (Bluetooth enable). Results for 105 (Wi-Fi), 109
     * (notifications) and 112 (geofence) only trigger the status refresh at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 106 && resultCode == RESULT_OK) {
            // Assumes the rename screen sets data whenever it returns RESULT_OK.
            String cameraName = data.getStringExtra("camera_name");
            mCamera.setName(cameraName);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            // The name is also stored in the default preferences under the camera id, so it
            // persists on the device.
            editor.putString(mCamera.getId(), mCamera.getName());
            editor.apply();

            TextView cameraName_textView = mRootView.findViewById(R.id.camera_name);
            cameraName_textView.setText(cameraName);
        } else if (requestCode == 116) {
            if (resultCode == RESULT_OK) {
                showToast("Bluetooth enabled");
                // Replays the pending identify or Wi-Fi action, which can now get past the adapter
                // check.
                executeBluetoothAction();
            } else {
                showToast("Bluetooth disabled");
                // Clears the pending action, so a later permission result replays nothing.
                bluetoothAction = null;
            }
        }

        // Refresh camera status
        if (mStreamManagerService != null && streamManagerServiceBound) {
            // Runs after every result, whatever the request code, and re-runs
            // onCameraStatusReceived, which rebuilds the views and replaces the click handlers.
            mStreamManagerService.getCameraStatus(mCamera.getId(), -1, self);
        }
    }

    /**
     * Parses the status into locals, copies them into mCamera and rebinds every status view and
     * handler. Because it runs after each refresh, setting the listeners again replaces them
     * instead of adding more. It ends by requesting the latest firmware version and hiding the
     * loading overlay.
     */
    @Override
    public void onCameraStatusReceived(JSONObject result, int index) {
        Log.v("CameraSettingActivity", "Camera status received: \n" + result.toString());

        float batteryLevel = 0;
        int chargingState = -1;
        boolean privacyModeEnabled = false;
        boolean onlineStatus = false;
        String lastKeepAlive = "";
        String fwVersion = "";
        String lastUpdate = "";
        boolean notificationEnabled = false;
        String notificationFromTime = "";
        String notificationToTime = "";
        Double latitude = 0.0;
        Double longitude = 0.0;
        boolean geofenceStatus = false;
        // Keys are read in order, and the first missing or mistyped key throws, leaving that value
        // and every later one at the defaults above. For example, a missing "last_keepalive" keeps
        // battery, online and privacy but resets firmware, notification, coordinates, geofence and
        // charging.
        try {
            batteryLevel = (float) result.getDouble("battery_level");
            onlineStatus = result.getBoolean("is_online");
            privacyModeEnabled = result.getBoolean("privacy_enabled");
            lastKeepAlive = result.getString("last_keepalive");
            fwVersion = result.getString("current_version");
            lastUpdate = result.getString("firmware_upgrade_start_time");
            notificationEnabled = result.getBoolean("notification_schedule_enabled");
            notificationFromTime = result.getString("notification_from_time");
            notificationToTime = result.getString("notification_to_time");
            latitude = result.getDouble("latitude");
            longitude = result.getDouble("longitude");
            geofenceStatus = result.getBoolean("geofencing_enabled");
            chargingState = result.getInt("charging_state");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mCamera.setOnlineStatus(onlineStatus);
        mCamera.setBatteryLevel(batteryLevel);
        mCamera.setFWVersion(fwVersion);
        // This passes the raw start-time string, whereas the firmware button stores seconds.
        mCamera.setLastUpdateTime(lastUpdate);
        mCamera.setPrivacy(privacyModeEnabled);
        mCamera.setCoordinates(latitude, longitude);
        mCamera.setGeofenceStatus(geofenceStatus);
        mCamera.setChargingState(chargingState);
        mCamera.setNotificationStatus(notificationEnabled);

        // Get camera's last keep alive time & change date format
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = format.parse(lastKeepAlive);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd - hh:mm a", Locale.getDefault());
            lastKeepAlive = simpleDateFormat.format(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        final TextView cameraName = mRootView.findViewById(R.id.camera_name);
        TextView cameraStatus = mRootView.findViewById(R.id.camera_status);
        TextView batteryLevel_textView = mRootView.findViewById(R.id.battery_level);
        TextView firmwareVersion = mRootView.findViewById(R.id.firmware_version);
        TextView lastActivatedTime = mRootView.findViewById(R.id.last_activated_time);
        TextView cameraId = mRootView.findViewById(R.id.camera_id);
        TextView notificationSetting = mRootView.findViewById(R.id.notification_setting);
        final Switch privacyModeSwitch = mRootView.findViewById(R.id.privacy_switch);
        final Switch geofenceSwitch = mRootView.findViewById(R.id.geofence_switch);

        privacyModeSwitch.setChecked(privacyModeEnabled);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(self);
        dialogBuilder.setTitle("Subscription Required")
                .setMessage("This feature requires a subscription. Please subscribe from the profile page.")
                .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        privacyModeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click has already toggled the switch, so flipping it back restores what was
                // shown before.
                if (!mCamera.isOnline()) {
                    // Only push if camera is online
                    privacyModeSwitch.setChecked(!privacyModeSwitch.isChecked());
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(self);
                    dialogBuilder.setMessage("Cannot update the privacy setting. This camera is offline.")
                            .setPositiveButton("Dismiss", null).show();
                    return;
                }
                // Request the new privacy mode
                if (mStreamManagerService != null && streamManagerServiceBound) {
                    // The switch's new position is the value requested from the service.
                    mPrivacyToSet = privacyModeSwitch.isChecked();
                    mStreamManagerService.updatePrivacyMode(mCamera.getId(), mPrivacyToSet);
                    mToast = Toast.makeText(self, "Updating Privacy Setting...", Toast.LENGTH_LONG);
                    mToast.setGravity(Gravity.CENTER, 0, 0);
                    mToast.show();
                } else {
                    // Revert switch
                    privacyModeSwitch.setChecked(!privacyModeSwitch.isChecked());
                }
            }
        });

        // Built from this reply, so the notification screen opens with the schedule values the
        // camera just reported.
        mNotificationSettingIntent = new Intent(this, NotificationSettingActivity.class);
        mNotificationSettingIntent.putExtra("camera_id", mCamera.getId());
        mNotificationSettingIntent.putExtra("notification_schedule_enabled", notificationEnabled);
        mNotificationSettingIntent.putExtra("notification_from_time", notificationFromTime);
        mNotificationSettingIntent.putExtra("notification_to_time", notificationToTime);
        mNotificationSettingIntent.putExtra("is_premium", mIsPremium);

        notificationSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(mNotificationSettingIntent, 109);
            }
        });

        // Truncates toward zero, and 97 or above shows as full. For example, 96.8 shows "96%" and
        // 97.2 shows "100%".
        int batteryPercent = (int) mCamera.getBatteryLevel();
        String batteryText = batteryPercent >= 97 ? "100%" : batteryPercent + "%";
        // Only states 2 and 3 add a suffix. Any other value, including the -1 left when parsing
        // stops early, adds nothing.
        switch (chargingState) {
            case 2:
                batteryText += " (Charging)";
                break;
            case 3:
                batteryText += " (Charged)";
                break;
            default:
                break;
        }

        cameraName.setText(mCamera.getName());
        cameraId.setText(mCamera.getId());
        cameraStatus.setText(mCamera.isOnline() ? "Connected to cloud" : "Offline");
        batteryLevel_textView.setText(batteryText);
        firmwareVersion.setText(mCamera.getFWVersion());
        lastActivatedTime.setText(lastKeepAlive);
        geofenceSwitch.setChecked(mCamera.getGeofenceStatus());

        cameraName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CameraSettingActivity.this, CameraRenameActivity.class);
                intent.putExtra("camera", mCamera);
                // The new name comes back through request code 106 in onActivityResult.
                startActivityForResult(intent, 106);
            }
        });

        TableRow geofenceRow = findViewById(R.id.geofence_row);
        geofenceRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The offline check comes first, so an offline camera shows the offline message
                // even to a subscriber.
                if (!mCamera.isOnline()) {
                    // Only push if camera is online
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(self);
                    dialogBuilder.setMessage("Cannot update Auto Privacy Mode. This camera is offline.")
                            .setPositiveButton("Dismiss", null).show();
                    return;
                }
                if (mIsPremium) {
                    Intent intent = new Intent(CameraSettingActivity.this, GeofenceActivity.class);
                    intent.putExtra("camera", mCamera);
                    // The result only triggers a status refresh in onActivityResult.
                    startActivityForResult(intent, 112);
                } else {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(self);
                    dialogBuilder.setMessage("This feature requires a subscription. Please subscribe from the profile page.")
                            .setPositiveButton("Dismiss", null).show();
                }
            }
        });

        LinearLayout unpairCamera = findViewById(R.id.remove_camera);
        unpairCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mCamera.isOnline()) {
                    // Only push if camera is online
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(self);
                    dialogBuilder.setMessage("Cannot remove camera. This camera is offline.")
                            .setPositiveButton("Dismiss", null).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(self);
                builder.setTitle("Are you sure about removing this camera?")
                        .setMessage("All timeline videos will be permanently removed. This camera will be unpairable for 5 minutes after removing")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Starts the removal chain. When the stream stops,
                                // onStopStreamSuccess asks the service to remove the camera, and
                                // onRemoveCameraSuccess does the local cleanup.
                                if (mStreamManagerService != null) {
                                    Toast.makeText(self, "Unpairing...", Toast.LENGTH_LONG).show();
                                    mStreamManagerService.stopStream(mCamera.getId(), CameraSettingActivity.this);
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });

        // The answer arrives in onFirmwareVersionReceived, which compares it with the version just
        // stored in mCamera.
        if (mStreamManagerService != null && streamManagerServiceBound) {
            mStreamManagerService.getLatestFirmwareVersion();
        }

        // Hides the loading overlay shown when the stream service connected.
        hideCustomProgressBar();
    }

    /**
     * Removes the geofence whose request id equals the camera id. The outcome is only logged, so a
     * failure doesn't stop the removal flow.
     */
    private void removeGeofence(final String cameraId) {
        List<String> geoFenceIds = new ArrayList<>();
        geoFenceIds.add(cameraId);

        LocationServices.getGeofencingClient(this)
                .removeGeofences(geoFenceIds)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.v("CameraSettingActivity", "removed geofences completed: " + cameraId);
                        } else {
                            String errorMessage = GeofenceErrorMessages.getErrorString(
                                    CameraSettingActivity.this, task.getException());
                            Log.w("CameraSettingActivity", errorMessage);
                        }
                    }
                });
    }

    /**
     * Removes the geofence, the screenshot and the audio preference, unregisters the camera over
     * Bluetooth, and sets a result asking the caller to restart. It finishes 2 s later through a
     * new Handler, not mHandler.
     */
    @Override
    public void onRemoveCameraSuccess() {
        Log.v("CameraSettingActivity", "Removing camera successful");

        removeGeofence(mCamera.getId());

        // Remove stored data
        deleteStoredCameraData();

        // Unregister camera at ble
        if (mBluetoothManagerService != null) {
            mBluetoothManagerService.startAction(BFBluetoothManagerService.BLEAction.UNREGISTER, mCamera.getId(), null, null);
        }

        Intent resultIntent = new Intent();
        // Unlike wrapUp, no camera is returned, because it no longer exists.
        resultIntent.putExtra("restart", true);
        setResult(RESULT_OK, resultIntent);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    /**
     * Accepts only five-character versions such as "1.3.0". It removes the dots and compares the
     * rest as integers, so "1.3.0" against "1.2.9" compares 130 with 129 and offers the update. A
     * six-character "1.2.10" is rejected with a log.
     */
    @Override
    public void onFirmwareVersionReceived(String version) {

        String current = mCamera.getFWVersion();

        if (version.length() != 5 || current.length() != 5) {
            Log.e("CameraSettingActivity", "Illegal version format");
            return;
        }

        version = version.replace(".", "");
        current = current.replace(".", "");

        int latestVersion = Integer.parseInt(version);
        int currentVersion = Integer.parseInt(current);

        Log.v("CameraSettingActivity", "Latest version: " + latestVersion + " current version: " + currentVersion);

        LinearLayout layout = findViewById(R.id.firmware_update_notice);

        // No offer while the camera is offline or while the update notice is visible, which marks
        // an update started within five minutes.
        if (latestVersion > currentVersion && mCamera.isOnline() && layout.getVisibility() != View.VISIBLE) {
            final TextView firmwareUpdate = findViewById(R.id.firmware_update);
            firmwareUpdate.setEnabled(true);
            firmwareUpdate.setText(R.string.firmware_update_available);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle("Firmware Update Available");
            dialogBuilder.setMessage("New firmware update is available, please update camera firmware.")
                    .setNegativeButton("Dismiss", null)
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog's Update button reuses the firmware button's handler,
                            // including its disabling and wrapUp.
                            firmwareUpdate.performClick();
                        }
                    }).show();
        }
    }

    /**
     * Success here only means the request was accepted. The actual state is checked one second
     * later by validatePrivacyMode, and the progress toast stays up until onPrivacyModeRetrieved
     * cancels it.
     */
    @Override
    public void onPrivacyModeUpdated(boolean success, String msg) {
        final Switch privacySwitch = mRootView.findViewById(R.id.privacy_switch);

        if (!success) {
            if (mToast != null) mToast.cancel();
            // Restores the position before the click, which is the opposite of the requested
            // value.
            privacySwitch.setChecked(!mPrivacyToSet); // Revert privacy state

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(self);
            dialogBuilder.setMessage("Updating privacy setting failed. Please check your connection.")
                    .setPositiveButton("Dismiss", null).show();
        } else {
            if (mStreamManagerService != null && streamManagerServiceBound) {
                // Posted on mHandler so onDestroy can cancel it if the screen closes within the
                // second.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mStreamManagerService.validatePrivacyMode(mCamera.getId());
                    }
                }, 1000);
            } else {
                if (mToast != null) mToast.cancel();
                privacySwitch.setChecked(!mPrivacyToSet); // Revert privacy state

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(self);
                dialogBuilder.setMessage("Updating privacy setting failed. Please check your connection.")
                        .setPositiveButton("Dismiss", null).show();
            }
        }
    }

    /**
     * Counts as success only when the status carries "privacy_enabled" equal to mPrivacyToSet. A
     * null status or a missing key counts as failure. For example, if true was requested and false
     * is reported, the switch shows false and the failure dialog appears.
     */
    @Override
    public void onPrivacyModeRetrieved(JSONObject status, String msg) {

        final Switch privacySwitch = mRootView.findViewById(R.id.privacy_switch);

        boolean success = false;
        if (status != null) {
            try {
                boolean privacyEnabled = status.getBoolean("privacy_enabled");
                // The switch follows the reported state even when it differs from the request.
                privacySwitch.setChecked(privacyEnabled);
                success = mPrivacyToSet == privacyEnabled;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (mToast != null) mToast.cancel();

        if (success) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(self);
            dialogBuilder.setMessage("Successfully updated the privacy setting.")
                    .setPositiveButton("Dismiss", null).show();

            mCamera.setPrivacy(mPrivacyToSet);

            // Just make sure switch is in correct state
            privacySwitch.setChecked(mPrivacyToSet);

            // Turning privacy off restarts the stream, and its URL arrives in
            // onStartStreamSuccess. Turning it on clears the stored stream URL.
            if (mStreamManagerService != null && streamManagerServiceBound) {
                if (!mCamera.getPrivacy()) {
                    mStreamManagerService.startStreamFromSettings(mCamera.getId(), this);
                } else {
                    mCamera.setStreamURL("");
                }
            }

        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(self);
            dialogBuilder.setMessage("Updating privacy setting failed. Please make sure the camera is on and connected to cloud.")
                    .setPositiveButton("Dismiss", null).show();
        }
    }

    /**
     * Locks the controls while a firmware update runs. The audio switch is not in the list, and
     * nothing in this class enables these controls again.
     */
    private void disableSettings() {
        TextView identify = findViewById(R.id.identify_camera);
        TextView cameraName = findViewById(R.id.camera_name);
        TextView wifiSetting = findViewById(R.id.wifi_setting);
        TextView notificationSetting = findViewById(R.id.notification_setting);
        TextView firmwareUpdate = findViewById(R.id.firmware_update);
        LinearLayout unpairCamera = findViewById(R.id.remove_camera);
        Switch privacySwitch = findViewById(R.id.privacy_switch);
        Switch geofenceSwitch = findViewById(R.id.geofence_switch);

        identify.setEnabled(false);
        cameraName.setEnabled(false);
        wifiSetting.setEnabled(false);
        notificationSetting.setEnabled(false);
        unpairCamera.setEnabled(false);
        firmwareUpdate.setEnabled(false);
        privacySwitch.setEnabled(false);
        geofenceSwitch.setEnabled(false);
    }

    @Override
    public void onStartStreamSuccess(String url) {
        // Stores the URL of the stream restarted after privacy was turned off, so it goes back to
        // the caller with the camera.
        mCamera.setStreamURL(url);
    }

    /**
     * The callbacks below have empty bodies, so these service events have no effect on this
     * screen.
     */
    @Override
    public void onStartStreamFailed(String cameraId, int errCode, String msg) {

    }

    @Override
    public void onRTMPUrlReceived(boolean query, String url) {
    }

    @Override
    public void onStartTranscodingSuccess(int port) {

    }

    /**
     * Second step of removal: once the stream has stopped, the camera itself is removed.
     */
    @Override
    public void onStopStreamSuccess() {
        if (mStreamManagerService != null && streamManagerServiceBound) {
            mStreamManagerService.removeCamera(mCamera.getId());
        }
    }

    @Override
    public void onStartAllStreamSuccess(JSONObject hostsPorts) {

    }

    @Override
    public void onStartStreamAllSuccess(String cameraIndex, String url) {

    }

    @Override
    public void onStopAllStreamSuccess() {

    }

    @Override
    public void onFeedEventReceived(JSONArray feedEvents) {

    }

    @Override
    public void sendNewCameraRequest(String newCameraId) {

    }

    @Override
    public void onCameraNotificationFilterReceived(JSONObject result) {

    }

    @Override
    public void onAddCameraSuccess(String Response) {

    }

    @Override
    public void onAddCameraFail(String Response) {

    }

    @Override
    public void onUnknownCameraDetected() {

    }

    @Override
    public void onCameraOwned(String cameraId) {

    }

    @Override
    public void onLogoutSuccess() {

    }

    @Override
    public void onMultipleSignInAlert() {

    }

    @Override
    public void onCameraRenameSuccess(String newName) {

    }

    @Override
    public void onDeleteEventResult(FeedEventItem feedEvent) {

    }

    @Override
    public void onDeleteMultipleEventResult(ArrayList<FeedEventItem> feedEvents) {

    }

    @Override
    public void onTimelineVideoURLReceived(String videoURL, int result, String altFailURL) {

    }

    @Override
    public void onVideoDownloadUrlReceived(String downLoadURL) {

    }

    @Override
    public void onStorageSpaceReceived(boolean premium, Double storageSpace) {

    }

    @Override
    public void onUserProfileReceived(JSONObject userProfile) {

    }

    @Override
    public void onUserSubscriptionReceived(JSONObject subscription) {

    }

    @Override
    public void onWifiStateReceived(int wifiState) {

    }

    @Override
    public void onWifiListReceived(ArrayList<BFWifi> wifiInfoList) {

    }

    @Override
    public void onWifiSet() {

    }

    /**
     * Posts a success toast and a refetch toast at once, then refetches status after five seconds.
     * Both toasts go through mHandler, so they run on the main thread in posting order.
     */
    @Override
    public void onCameraURLSet() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(self, "Successfully set camera URL", Toast.LENGTH_SHORT).show();
            }
        });

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(self, "Refetching Camera Status", Toast.LENGTH_LONG).show();
            }
        }, 0);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mStreamManagerService.getCameraStatus(mCamera.getId(), -1, self);
            }
        }, 5000);
    }

    /**
     * Shows the per-camera audio preference, which defaults to enabled, and saves the new state on
     * every click.
     */
    private void setupAudioSwitch() {
        final Switch audioEnabledSwitch = mRootView.findViewById(R.id.audio_switch);
        audioEnabledSwitch.setChecked(getAudioEnabled());
        audioEnabledSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = audioEnabledSwitch.isChecked();
                audioEnabledSwitch.setChecked(checked);

                saveAudioEnabled(checked);
            }
        });
    }

    /**
     * Save audio enabled status
     *
     * @param enabled Whether video stream audio is enabled on current device
     */
    private void saveAudioEnabled(boolean enabled) {
        SharedPreferences sharedPreferences = getSharedPreferences(getAudioKey(), MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getAudioKey(), enabled);
        editor.apply();
    }

    /**
     * Used both as the preferences file name and as the key inside it. For example, camera id
     * "abc" gives file and key "abc_audio".
     */
    private String getAudioKey() {
        return mCamera.getId() + "_audio";
    }

    /**
     * Get audio enabled status
     *
     * @return Is audio enabled on current device for video streams
     */
    private boolean getAudioEnabled() {
        // A missing value counts as enabled.
        SharedPreferences sharedPreferences = getSharedPreferences(getAudioKey(), MODE_PRIVATE);
        return sharedPreferences == null || sharedPreferences.getBoolean(getAudioKey(), true);
    }

    /**
     * Deletes the "<id>_screenshot" file in the app's files directory and clears the camera's
     * audio preferences file. The delete result is only logged, and it is false when no file
     * exists.
     */
    private void deleteStoredCameraData() {
        // Delete camera's cached screenshot
        String screenshot_id = mCamera.getId() + "_screenshot";
        File file = getFileStreamPath(screenshot_id);

        // try to delete existing file
        File screenshot = new File(file.getAbsolutePath());
        boolean deleted = screenshot.delete();
        Log.v("CameraSetting", "Deleted " + mCamera.getId() + " data dir: " + file
                + " status " + deleted);

        // Delete audio setting from shared preference
        SharedPreferences sharedPreferences = getSharedPreferences(getAudioKey(), MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
    }

    /**
     * On connect it registers the activity for callbacks, requests status, marks the service
     * bound, binds the Bluetooth service and shows the loading overlay until the status arrives.
     */
    private ServiceConnection mConnectionStream = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            BFStreamManagerService.LocalBinder binder = (BFStreamManagerService.LocalBinder) service;
            mStreamManagerService = binder.getService();
            mStreamManagerService.bindCameraSettingActivity(self);

            mStreamManagerService.getCameraStatus(mCamera.getId(), -1, self);
            streamManagerServiceBound = true;

            startBluetoothService();

            showCustomProgressBar(getString(R.string.progress_loading));
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the reference stays, and every call site also checks the
            // flag.
            streamManagerServiceBound = false;
        }
    };

    /**
     * Show our custom progress bar with description text. Please call this function in UI thread
     *
     * @param description Description text
     */
    private void showCustomProgressBar(String description) {
        FrameLayout customProgressBar = findViewById(R.id.custom_progress_bar);
        TextView descriptTextView = findViewById(R.id.progress_text);
        descriptTextView.setText(description);
        customProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hide progress bar. Make sure this is in UI thread
     */
    private void hideCustomProgressBar() {
        FrameLayout customProgressBar = findViewById(R.id.custom_progress_bar);
        customProgressBar.setVisibility(View.GONE);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Records the pending action first, so each of the three exits (permission request, service
     * bind, enable request) leaves it to be replayed. The permission check applies only on API 23
     * and later on devices with BLE. Binding the service does not replay the action by itself.
     */
    private void identify() {

        bluetoothAction = BluetoothAction.IDENTIFY;

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                self.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (!MainActivity.hasPermissions(this, MainActivity.PERMISSIONS)) {
                self.requestPermissions(MainActivity.PERMISSIONS, 35); // request for permissions
                return;
            }
        }

        if (bluetoothConnected()) {
            Log.v("CameraSetting", "Identify sent.");
            // Sends the BLE identify command with this activity as the callback.
            mBluetoothManagerService.startAction(BFBluetoothManagerService.BLEAction.IDENTIFY, mCamera.getId(), this, null);
        } else {
            if (mBluetoothManagerService == null) {
                Log.v("CameraSetting", "Start bluetooth service");
                startBluetoothService();
            } else {
                // Ask user to turn on bluetooth
                Log.v("CameraSetting", "Start intent to request bluetooth permission");
                startBluetoothIntent();
            }
        }
    }

    /**
     * Handles only request code 35 and looks only at the first grant result. A grant replays the
     * pending action, and a denial offers a shortcut to this app's settings page.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == 35) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                executeBluetoothAction();
            } else {
                showSnackbar(R.string.permission_denied_explanation,
                        R.string.settings_page, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Points the settings screen at this app's own package.
                        Uri uri = Uri.fromParts("package", "co.lordaren.butterfleye", null);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Showing the snack bar with an Action to navigate to the settings screen.
     */
    private void showSnackbar(
            final int mainTextStringId, final int actionStringId,
            View.OnClickListener listener) {
        Snackbar.make(
                findViewById(android.R.id.content),
                getString(mainTextStringId),
                Snackbar.LENGTH_LONG)
                .setAction(getString(actionStringId), listener).show();
    }

    /**
     * Both the permission grant and the Bluetooth-enable result come through here. Each replay
     * runs the checks again, so it may stop at a later step.
     */
    private void executeBluetoothAction() {
        // Nothing is pending after the screen was recreated.
        if (bluetoothAction == null)
            return;
        switch (bluetoothAction) {
            case IDENTIFY:
                identify();
                break;
            case WIFI:
                showWifi();
                break;
        }
    }

    /**
     * Uses the same gating and replay as identify. When everything is ready it opens the Wi-Fi
     * screen for an existing camera ("new" false), and that result, code 105, only refreshes the
     * status.
     */
    private void showWifi() {

        bluetoothAction = BluetoothAction.WIFI;

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                self.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (!MainActivity.hasPermissions(this, MainActivity.PERMISSIONS)) {
                self.requestPermissions(MainActivity.PERMISSIONS, 35); // request for permissions
                return;
            }
        }

        if (bluetoothConnected()) {
            Log.v("CameraSetting", "Show Wifi Page");
            Intent intent = new Intent(self, WifiSettingActivity.class);
            intent.putExtra("camera", mCamera);
            intent.putExtra("new", false);
            startActivityForResult(intent, 105);
        } else {
            if (mBluetoothManagerService == null) {
                Log.v("CameraSetting", "Start bluetooth service");
                startBluetoothService();
            } else {
                // Ask user to turn on bluetooth
                Log.v("CameraSetting", "Start intent to request bluetooth permission");
                startBluetoothIntent();
            }
        }
    }

    /**
     * Binding is asynchronous. mConnectionBluetooth sets the reference and the bound flag when it
     * completes.
     */
    private void startBluetoothService() {
        Intent intentBluetooth = new Intent(this, BFBluetoothManagerService.class);
        bindService(intentBluetooth, mConnectionBluetooth, Context.BIND_AUTO_CREATE);
    }

    private void startBluetoothIntent() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, 116);
    }

    /**
     * All three conditions must hold: a service reference, the adapter reported enabled by the
     * service, and an active binding.
     */
    private boolean bluetoothConnected() {
        return mBluetoothManagerService != null &&
                mBluetoothManagerService.isEnabled() &&
                bluetoothManagerServiceBound;
    }

    private ServiceConnection mConnectionBluetooth = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            BFBluetoothManagerService.LocalBinder binder = (BFBluetoothManagerService.LocalBinder) service;
            mBluetoothManagerService = binder.getService();
            bluetoothManagerServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Keeps the reference, so onDestroy can still stop a scan after a disconnect.
            bluetoothManagerServiceBound = false;
        }
    };
}
