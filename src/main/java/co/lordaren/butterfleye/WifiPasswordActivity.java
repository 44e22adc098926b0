/*
 * Collects the SSID, security type and password for a camera's Wi-Fi and sends them over a bound
 * Bluetooth service. The confirm item sends WIFI_SET and starts a 15 s timeout. onWifiSet
 * schedules a WIFI_CHECK one second later. Each state code reported to onWifiStateReceived goes
 * through mDisplayWifiStateHandler, which updates the label and either polls again, re-enables
 * confirm, or finishes with RESULT_OK. The three Handlers share isWifiResultReceived and mMenu,
 * and onDestroy clears them all along with the service binding.
 */
package co.lordaren.butterfleye;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import static co.lordaren.butterfleye.BFBluetoothManagerService.BLEAction.UNREGISTER;
import static co.lordaren.butterfleye.BFBluetoothManagerService.BLEAction.WIFI_CHECK;
import static co.lordaren.butterfleye.BFBluetoothManagerService.BLEAction.WIFI_SET;

public class WifiPasswordActivity
        extends AppCompatActivity
        implements BFBluetoothServiceCallback {
    /**
     * Kept from onPrepareOptionsMenu so the timeout and result handlers can re-enable the confirm
     * item; it is null until the menu has been prepared.
     */
    private Menu mMenu;
    private BFWifi mWifi;
    private String mCameraId;
    private BFBluetoothManagerService mBluetoothManagerService;
    private boolean bluetoothManagerServiceBound = false;

    /**
     * Stays false while only code 0 (still connecting) arrives, so the timeout can still fire
     * during polling.
     */
    private boolean isWifiResultReceived = false;

    private WifiPasswordActivity self = this;

    private Handler mHandler = new Handler();
    private Handler mTimeoutHandler = new Handler();

    /**
     * Posted on mHandler one second after onWifiSet and every five seconds while the camera
     * reports code 0; each run asks the service for the current state.
     */
    private Runnable mCheckWifiStateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBluetoothManagerService != null) {
                mBluetoothManagerService.startAction(WIFI_CHECK, mCameraId, self, null);
            }
        }
    };

    /**
     * Fires 15 s after confirm. For example, with a set at t=0, checks fall at about 1, 6 and 11
     * s; if all return 0, this removes the pending check, shows the timeout text and re-enables
     * confirm so the user can retry.
     */
    private Runnable mSetWifiTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            //if still not get wifi result after timeout, kill check wifi state task as well
            Log.e("WifiPasswordActivity", "Wifi result time out!");
            if (!isWifiResultReceived) {

                mHandler.removeCallbacksAndMessages(null);

                TextView wifiStateTV = findViewById(R.id.wifi_state);
                wifiStateTV.setText(R.string.wifi_state_timeout);
                wifiStateTV.setTextColor(Color.RED);
                wifiStateTV.setVisibility(View.VISIBLE);

                if (mMenu != null) {
                    mMenu.findItem(R.id.confirm).setEnabled(true);
                    mMenu.findItem(R.id.confirm).setIcon(R.drawable.icn_confirm);
                }
            }
        }
    };

    /**
     * Created on the activity's thread, so messages sent from onWifiStateReceived run their UI
     * updates on that thread's looper; msg.what carries the camera's state code.
     */
    private Handler mDisplayWifiStateHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            TextView wifiStateTV = findViewById(R.id.wifi_state);
            wifiStateTV.setVisibility(View.VISIBLE);

            // Any nonzero code, including an unknown one, counts as a final answer: it cancels the
            // timeout and re-enables confirm, even though the default case only logs.
            if (msg.what != 0) {
                isWifiResultReceived = true;
                //if we get result, kill the timeout task
                mTimeoutHandler.removeCallbacksAndMessages(null);

                if (mMenu != null) {
                    mMenu.findItem(R.id.confirm).setEnabled(true);
                    mMenu.findItem(R.id.confirm).setIcon(R.drawable.icn_confirm);
                }
            }

            switch (msg.what) {
                case 1:
                    wifiStateTV.setText(R.string.wifi_state_connected);
                    wifiStateTV.setTextColor(Color.GREEN);

                    // On success the activity unregisters from camera messages before returning
                    // RESULT_OK to its caller.
                    if (mBluetoothManagerService != null) {
                        mBluetoothManagerService.startAction(UNREGISTER, mCameraId, null, null);
                    }

                    WifiPasswordActivity.this.setResult(Activity.RESULT_OK);
                    finish();

                    return true;

                case 2:
                    wifiStateTV.setText(R.string.wifi_state_weak);
                    wifiStateTV.setTextColor(Color.RED);
                    break;

                case 3:
                    wifiStateTV.setText(R.string.wifi_state_invalid_pw);
                    wifiStateTV.setTextColor(Color.RED);
                    break;

                case 0:
                    wifiStateTV.setText(R.string.wifi_state_connecting);
                    wifiStateTV.setTextColor(Color.BLACK);

                    // Code 0 keeps polling every five seconds; the 15 s timeout is what ends an
                    // endless run of 0s.
                    mHandler.postDelayed(mCheckWifiStateRunnable, 5 * 1000);
                    break;

                default:
                    Log.e("WifiPasswordActivity", "Unknown wifi state code: " + String.valueOf(msg.what));
            }

            return true;
        }
    });


    /**
     * Position in this array is the sectype stored in the Wi-Fi object, so 0 means an open
     * network.
     */
    private String[] securityOptions = {"NONE", "WEP", "WPA", "WPA2"};
    private int securityOptionsIndex = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_password);

        // get the selected wifi

        Bundle bundle = getIntent().getExtras();

        // The starting intent must carry the selected network under "wifi" and the camera id under
        // "cameraId".
        mWifi = bundle.getParcelable("wifi");
        mCameraId = bundle.getString("cameraId");

        Intent bindIntentBluetooth = new Intent(this, BFBluetoothManagerService.class);
        // The service arrives asynchronously in mConnectionBluetooth; until then
        // bluetoothManagerServiceBound is false and confirm cannot send.
        bindService(bindIntentBluetooth, mConnectionBluetooth, Context.BIND_AUTO_CREATE);


        // Toolbar back arrow
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        TextView passwordDescription = findViewById(R.id.password_description);
        final TextView ssid = findViewById(R.id.ssid);

        // check if the wifi is not in list
        if (mWifi.getSSID().equalsIgnoreCase("Other...")) {
            // The local Button shadows the securityOptions array, which is why the listener
            // reaches the array through WifiPasswordActivity.this.
            final Button securityOptions = findViewById(R.id.security_options);
            final EditText password = findViewById(R.id.password);
            securityOptions.setVisibility(View.VISIBLE);
            ssid.setVisibility(View.VISIBLE);
            password.setVisibility(View.INVISIBLE);
            securityOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int length = WifiPasswordActivity.this.securityOptions.length;
                    // The first click shows index 0 and each later click advances, so the labels
                    // cycle NONE, WEP, WPA, WPA2, then NONE again. The password field is shown
                    // only for a non-zero type.
                    int ind = securityOptionsIndex % length;
                    securityOptionsIndex += 1;

                    String text = "Security: " + WifiPasswordActivity.this.securityOptions[ind];

                    securityOptions.setText(text);
                    if (ind == 0) {
                        password.setVisibility(View.INVISIBLE);
                    } else {
                        password.setVisibility(View.VISIBLE);
                    }
                    mWifi.setSectype(ind);
                }
            });
        } else {
            passwordDescription.setText("Please enter password for " + mWifi.getSSID());
            // For a listed network the SSID field is prefilled, so confirm reads the same name
            // back.
            ssid.setText(mWifi.getSSID());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding and clearing every Handler stops queued checks, timeouts and state messages
        // from touching a destroyed activity.
        if (bluetoothManagerServiceBound) {
            unbindService(mConnectionBluetooth);
            mBluetoothManagerService = null;
            bluetoothManagerServiceBound = false;
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mDisplayWifiStateHandler != null) {
            mDisplayWifiStateHandler.removeCallbacksAndMessages(null);
        }

        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        // The menu is cleared and re-inflated on each prepare so the confirm item is not added
        // twice.
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        menu.findItem(R.id.confirm).setVisible(true);
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //respond to menu item selection
        if (item.getItemId() == R.id.confirm) {
            EditText passwordTextView = findViewById(R.id.password);
            String password = passwordTextView.getText().toString();

            EditText ssidTextView = findViewById(R.id.ssid);
            String ssid = ssidTextView.getText().toString();

            // Checks run in order: empty SSID first, then password versus security type. Sending
            // also needs a bound service; if the service is not bound yet, the user sees the
            // empty-password message.
            if (ssid.trim().isEmpty()) {
                TextView wifiStateTV = findViewById(R.id.wifi_state);
                wifiStateTV.setText(R.string.wifi_state_ssid_empty);
                wifiStateTV.setTextColor(Color.RED);
                wifiStateTV.setVisibility(View.VISIBLE);
            } else if (((!password.equals("") && mWifi.getSectype() != 0) ||
                    mWifi.getSectype() == 0) && bluetoothManagerServiceBound) {
                // If the wifi is not open
                //If the camera user is okay with an open wifi and doesn't set password, it will return empty array , but we should still try connceting it
                mWifi.setPassword(password);
                mWifi.setSSID(ssid);

                mBluetoothManagerService.startAction(WIFI_SET, mCameraId, self, mWifi);

                // Reset before waiting so a result left over from an earlier attempt cannot stop
                // the new timeout from acting.
                isWifiResultReceived = false;

                TextView wifiStateTV = findViewById(R.id.wifi_state);
                wifiStateTV.setText(R.string.wifi_state_connecting);
                wifiStateTV.setTextColor(Color.BLACK);
                wifiStateTV.setVisibility(View.VISIBLE);

                //set a timeout of waiting for wifi result from camera
                mTimeoutHandler.postDelayed(mSetWifiTimeoutRunnable, 15 * 1000);

                // Confirm is disabled while waiting; the timeout or a nonzero state code
                // re-enables it.
                item.setIcon(R.drawable.icn_checkmark_implied);
                item.setEnabled(false);
            } else {
                TextView wifiStateTV = findViewById(R.id.wifi_state);
                wifiStateTV.setText(R.string.wifi_state_empty);
                wifiStateTV.setTextColor(Color.RED);
                wifiStateTV.setVisibility(View.VISIBLE);
            }

        } else {
            //stop receiving messages from camera when you click cancel
            if (mBluetoothManagerService != null) {
                mBluetoothManagerService.startAction(UNREGISTER, mCameraId, null, null);
            }

            setResult(Activity.RESULT_CANCELED);
            finish();
        }


        return super.onOptionsItemSelected(item);
    }

    //The connection to BluetoothManagerService
    private ServiceConnection mConnectionBluetooth = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            BFBluetoothManagerService.LocalBinder binder = (BFBluetoothManagerService.LocalBinder) service;
            mBluetoothManagerService = binder.getService();
            // This flag, not the service reference, gates sending in onOptionsItemSelected.
            bluetoothManagerServiceBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            bluetoothManagerServiceBound = false;
        }
    };


    /**
     * Callbacks this screen doesn't use are left empty; only onWifiSet and onWifiStateReceived
     * drive the flow.
     */
    @Override
    public void onCameraOwned(String deviceId) {

    }

    @Override
    public void onWifiSet() {
        // A one-second delay before the first state check once the service reports the Wi-Fi was
        // set.
        mHandler.postDelayed(mCheckWifiStateRunnable, 1 * 1000);
    }

    @Override
    public void onCameraURLSet() {

    }

    @Override
    public void onWifiListReceived(ArrayList<BFWifi> wifiList) {

    }

    @Override
    public void onWifiStateReceived(int wifiStateCode) {
        mDisplayWifiStateHandler.sendEmptyMessage(wifiStateCode);
    }

    @Override
    public void onUnknownCameraDetected() {

    }

    @Override
    public void sendNewCameraRequest(String registrationId) {}
}
