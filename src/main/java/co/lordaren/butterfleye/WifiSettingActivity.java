/*
 * Shows the Wi-Fi networks a camera reports over Bluetooth and takes the user through choosing one
 * and, for a new camera, through the setup screens that follow. Binding the Bluetooth service
 * starts the first query. Queries run through mHandler, while mTimeoutHandler shows a retry prompt
 * if no list arrives within 15 s. Each list received is merged without duplicate SSIDs and handed
 * to mUpdateAdapterHandler, which refreshes the list view and schedules the next poll 7.5 s later.
 * Choosing a network opens the password screen, whose result code (107, 106, 114 or 108) drives
 * the chain in onActivityResult, and the lifecycle methods cancel pending posts so polling stops.
 */
package co.lordaren.butterfleye;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class WifiSettingActivity extends AppCompatActivity implements BFBluetoothServiceCallback {

    private BFBluetoothManagerService mBluetoothManagerService;
    private boolean bluetoothManagerServiceBound = false;
    /**
     * Backs the adapter; once the adapter exists its last entry is the "Other..." item, and merged
     * networks are inserted before it.
     */
    private ArrayList<BFWifi> mWifiList;
    private ListView mWifiListView;
    private WifiArrayAdapter mAdapter;
    private BFCamera mCamera;
    /**
     * When true, the back arrow and back button are disabled and results chain through the rename,
     * subscription and setup screens.
     */
    private boolean isNewCamera = false;
    private Handler mHandler = new Handler();
    private Runnable mRefreshWifiListRunnable;
    private Handler mTimeoutHandler = new Handler();
    private Runnable mWifiQueryTimeoutRunnable;
    /**
     * Lets anonymous listeners and runnables refer to the activity, where `this` would mean the
     * inner class.
     */
    private WifiSettingActivity self = this;
    private TextView mInstruction;
    private LinearLayout mWifiLinearLayout;
    private Handler mUpdateAdapterHandler;
    private String mUserSubscription = "";
    private String mToken = "";

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnectionBluetooth = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the Bluetooth service, cast the IBinder and get the service instance
            BFBluetoothManagerService.LocalBinder binder = (BFBluetoothManagerService.LocalBinder) service;
            mBluetoothManagerService = binder.getService();
            bluetoothManagerServiceBound = true;
            // The refresh runnable calls mBluetoothManagerService, so polling must not start
            // before this point.
            queryWifiList(false, 0);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            bluetoothManagerServiceBound = false;
        }
    };

    /**
     * Starts at 5000; a successful password step for a new camera replaces it with the current
     * epoch milliseconds, which are passed on to CameraSetupActivity.
     */
    private long mCameraConnectedTime = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setting);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Needed before the action bar setup so new cameras get no back arrow
        isNewCamera = getIntent().getBooleanExtra("new", false);

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setTitle("");
            if (!isNewCamera) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setHomeAsUpIndicator(R.drawable.icn_back);
            }
        }

        Bundle extras = getIntent().getExtras();

        // Without extras this returns before the views are wired and before the service is bound,
        // so no query ever starts; the lifecycle methods null-check mUpdateAdapterHandler for this
        // case.
        if (extras == null) {
            return;
        }

        mCamera = extras.getParcelable("camera");
        // Reads the same "new" key again, with a default of false.
        isNewCamera = extras.getBoolean("new");
        mUserSubscription = extras.getString("product_id", "");
        mToken = extras.getString("token", "");

        mInstruction = findViewById(R.id.instruction);

        mWifiLinearLayout = findViewById(R.id.wifi_linear_layout);

        mInstruction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryWifiList(false, 0);
            }
        });

        // The instruction becomes a tap-to-retry control only after a timeout.
        mInstruction.setClickable(false);
        mWifiLinearLayout.setVisibility(View.GONE);

        mRefreshWifiListRunnable = new Runnable() {
            @Override
            public void run() {
                // Passes this activity as the callback, so the results come back through
                // onWifiListReceived.
                mBluetoothManagerService.startAction(BFBluetoothManagerService.BLEAction.WIFI_QUERY, mCamera.getId(), self, null);
            }
        };

        mWifiQueryTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs 15 s plus the query delay after a non-background query, unless
                // onWifiListReceived cancels it first.
                mInstruction.setText(R.string.wifi_query_timeout_instruction);
                mInstruction.setClickable(true);
                mWifiLinearLayout.setVisibility(View.GONE);
            }
        };

        // Bound to the looper of the thread that runs onCreate, so list and adapter updates happen
        // there whatever thread delivers the Wi-Fi results.
        mUpdateAdapterHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                mWifiLinearLayout.setVisibility(View.VISIBLE);

                // The first delivery appends the "Other..." entry exactly once and attaches the
                // adapter; later deliveries only notify it.
                if (mAdapter == null) {
                    BFWifi other = new BFWifi("Other...", 0, 0, 0);
                    mWifiList.add(other);
                    mAdapter = new WifiArrayAdapter(self, mWifiList);
                    mWifiListView.setAdapter(mAdapter);
                }

                mAdapter.notifyDataSetChanged();

                // Background refresh: ok=true sets no timeout and keeps the list visible, so
                // polling repeats every 7.5 s while results keep arriving.
                queryWifiList(true, 7500);

                Log.v("WifiSettingActivity", "Total wifi networks received: " + mWifiList.size());
                return true;
            }
        });

        mWifiList = new ArrayList<>();
        mWifiListView = findViewById(R.id.wifi_list);
        mWifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stops polling, the timeout and pending adapter updates before leaving for the
                // password screen.
                mHandler.removeCallbacksAndMessages(null);
                mTimeoutHandler.removeCallbacksAndMessages(null);
                mUpdateAdapterHandler.removeCallbacksAndMessages(null);
                BFWifi wifi = ((WifiArrayAdapter)parent.getAdapter()).getItem(position);

                Intent i = new Intent(self, WifiPasswordActivity.class);
                i.putExtra("wifi", wifi);
                i.putExtra("cameraId", mCamera.getId());
                // Request code 107 is the entry point of the chain in onActivityResult.
                self.startActivityForResult(i, 107);
            }
        });

        // Set up connection to Bluetooth service

        Intent intent = new Intent(this, BFBluetoothManagerService.class);

        bindService(intent, mConnectionBluetooth, Context.BIND_AUTO_CREATE);

    }

    /**
     * For a new camera: password OK (107) leads to rename (106) if premium, otherwise to
     * subscription (108), which opens rename whatever its result. Rename OK opens setup (114), and
     * setup OK finishes with RESULT_OK. For an existing camera, password OK just finishes; any
     * other return, such as a cancelled password screen, resumes polling after 1 s.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Returned from the password screen while setting up a new camera
        if (requestCode == 107 && resultCode == RESULT_OK && isNewCamera) {
            Intent i;

            mCameraConnectedTime = (new Date()).getTime();
            if (MainActivity.isPremium(mUserSubscription)) {
                i = new Intent(self, CameraRenameActivity.class);
                i.putExtra("camera", mCamera);
                startActivityForResult(i, 106);
            } else {
                i = new Intent(self, SubscriptionPageActivity.class);
                i.putExtra("product_id", mUserSubscription);
                i.putExtra("token", mToken);
                startActivityForResult(i, 108);
            }
        } else if (requestCode == 106 && resultCode == RESULT_OK && isNewCamera) {
            Intent i = new Intent(self, CameraSetupActivity.class);
            i.putExtra("camera_connected_time", mCameraConnectedTime);
            startActivityForResult(i, 114);
        } else if (requestCode == 114 && resultCode == RESULT_OK && isNewCamera) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 108 && isNewCamera) {
            Intent i = new Intent(self, CameraRenameActivity.class);
            i.putExtra("camera", mCamera);
            startActivityForResult(i, 106);
        } else if (requestCode == 107 && resultCode == RESULT_OK) {
            finish();
        } else {
            queryWifiList(false, 1000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling stopped in onPause starts again, once the service is there.
        if (bluetoothManagerServiceBound) {
            // Clearing first means a query already queued by onActivityResult, which runs before
            // onResume, is replaced rather than doubled.
            mHandler.removeCallbacksAndMessages(null);
            mTimeoutHandler.removeCallbacksAndMessages(null);
            queryWifiList(false, 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacksAndMessages(null);
        mTimeoutHandler.removeCallbacksAndMessages(null);
        // Null when onCreate returned early without extras.
        if (mUpdateAdapterHandler != null)
            mUpdateAdapterHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (bluetoothManagerServiceBound) {
            unbindService(mConnectionBluetooth);
            bluetoothManagerServiceBound = false;
        }

        mHandler.removeCallbacksAndMessages(null);
        mTimeoutHandler.removeCallbacksAndMessages(null);
        if (mUpdateAdapterHandler != null)
            mUpdateAdapterHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // For a new camera, back is swallowed, so the screen is left only through the setup chain
        // or the toolbar item.
        if (!isNewCamera) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any toolbar item is treated as leaving: polling stops, the camera is sent UNREGISTER if
        // the service is connected, and the activity finishes.
        mHandler.removeCallbacksAndMessages(null);
        mUpdateAdapterHandler.removeCallbacksAndMessages(null);
        if (null != mBluetoothManagerService) {
            mBluetoothManagerService.startAction(BFBluetoothManagerService.BLEAction.UNREGISTER, mCamera.getId(), null, null);
        }
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * ok marks a background refresh. A negative delay does nothing, zero posts immediately, and
     * otherwise the query is delayed. A foreground query (ok=false) hides the list and arms the
     * timeout at 15000+delay, e.g. 16 s for delay 1000.
     */
    private void queryWifiList(boolean ok, long delay) {
        if (delay < 0) {
            return;
        }

        if (delay == 0) {
            mHandler.post(mRefreshWifiListRunnable);
        } else {
            mHandler.postDelayed(mRefreshWifiListRunnable, delay);
        }

        mInstruction.setClickable(false);
        mInstruction.setText(R.string.wifi_connect_instruction);

        if (!ok) {
            mTimeoutHandler.postDelayed(mWifiQueryTimeoutRunnable, 15000 + delay);
            mWifiLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Empty body: this screen does not act on new-camera requests.
     */
    @Override
    public void sendNewCameraRequest(String cameraId) {

    }

    @Override
    public void onWifiListReceived(ArrayList<BFWifi> wifis) {
        // A result arriving cancels the pending retry prompt.
        mTimeoutHandler.removeCallbacksAndMessages(null);

        // Collects the SSIDs already shown, including the "Other..." entry, so they are not added
        // again.
        ArrayList<String> previouslyAdded = new ArrayList<>();

        for (BFWifi wifi : mWifiList) {
            if (previouslyAdded.contains(wifi.getSSID())) {
                continue;
            }

            previouslyAdded.add(wifi.getSSID());
        }

        ArrayList<BFWifi> toAdd = new ArrayList<>();

        String ssid;
        // Skips SSIDs already shown or repeated within the batch: with [A, Other...] shown and [B,
        // A, B] received, toAdd is [B] and the list becomes [A, B, Other...].
        for (BFWifi wifi : wifis) {
            ssid = wifi.getSSID();

            if (previouslyAdded.contains(ssid)) {
                continue;
            }

            previouslyAdded.add(ssid);
            toAdd.add(wifi);
        }

        // New networks go before the "Other..." entry, which stays last.
        int end = mWifiList.size();
        if (end > 0 && mWifiList.get(end - 1).getSSID().equals("Other..."))
            end--;
        mWifiList.addAll(end, toAdd);

        // The list is changed here, but the view is refreshed and the next poll scheduled by the
        // handler's message.
        mUpdateAdapterHandler.sendEmptyMessage(0);
    }

    /**
     * Wi-Fi state, set confirmation, camera URL, ownership and unknown-camera events also have
     * empty bodies, so only onWifiListReceived affects this screen.
     */
    @Override
    public void onWifiStateReceived(int state) {

    }

    @Override
    public void onWifiSet() {

    }

    @Override
    public void onCameraURLSet() {

    }

    @Override
    public void onCameraOwned(String owner) {

    }

    @Override
    public void onUnknownCameraDetected() {

    }
}
