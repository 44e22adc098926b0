/*
 * Lets the user place, move, enable or disable a circular geofence for one camera on a map, and
 * registers the matching fence with the system geofencing client. The location comes from the
 * camera's stored coordinates, the device's last known position, or a typed address, and is kept
 * in mLastLocation. mOriginalLocation and mOriginalAddressText hold the last saved choice, which
 * Cancel restores. The enable button's dialog calls updateGeofence, which sends the change to the
 * bound stream manager service. The service's callbacks then add or remove the system fence and
 * repaint the controls through setupGeofenceUI. Geocoding runs on AsyncTask's pool, and the
 * results are posted back to the main thread through mHandler.
 */
package co.lordaren.butterfleye;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The BFGeofenceServiceCallback methods reach this activity only after onServiceConnected
 * registers it with the service through bindGeofenceSettingActivity.
 */
public class GeofenceActivity extends AppCompatActivity implements BFGeofenceServiceCallback, OnMapReadyCallback {

    private static final String TAG = GeofenceActivity.class.getSimpleName() + "**";

    /**
     * Stays null until the asynchronous bind completes in onServiceConnected, so every use is
     * guarded by streamManagerServiceBound or by a null check.
     */
    private BFStreamManagerService mStreamManagerService;
    private BFCamera mCamera;
    private boolean streamManagerServiceBound = false;

    private TextView mEdit, mLocationAddressTextView, mCurrentLocationTextView;
    private ProgressBar mProgressBar;
    private Button mEnableButton;
    private GoogleMap mMap;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * mLastLocation is the candidate that updateGeofence sends and createGeofence uses.
     * mOriginalLocation is a separate copy of the last saved location, so editing one never alters
     * the other.
     */
    private Location mLastLocation, mOriginalLocation;
    private String mOriginalAddressText;

    /**
     * False while the Edit control reads Edit, and true while it reads Cancel; the click listener
     * flips it after repainting.
     */
    private boolean mEditMode = false;

    private GeofencingClient mGeofencingClient;
    /**
     * Created lazily by getGeofencePendingIntent and then reused for every addGeofences call.
     */
    private PendingIntent mGeofencePendingIntent = null;
    private Geocoder mGeocoder;
    /**
     * Passed to every permission request and compared in onRequestPermissionsResult, so results
     * for other request codes are ignored there.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    /**
     * ENABLE means no fence is active and the button offers Enable. DISABLE means a fence is
     * active and the button offers Disable. UPDATE is the editing mode with Cancel available.
     * DENIED disables the controls when there is no location permission. updateGeofence reads this
     * value to decide what to send, and it sends nothing in DENIED.
     */
    private enum GeofenceState { UPDATE, ENABLE, DISABLE, DENIED };

    private GeofenceState geofenceState = GeofenceState.ENABLE;

    /**
     * Inside the anonymous ServiceConnection, this refers to the connection, so the activity
     * reference is captured here for bindGeofenceSettingActivity.
     */
    private GeofenceActivity self = this;
    /**
     * The handler is created with the activity on the main thread, so its posted runnables can
     * touch views. onDestroy clears it so queued updates never run after destruction.
     */
    private Handler mHandler = new Handler();

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofence);

        // A BFCamera must be supplied under the "camera" extra, because onCreate, onStart and the
        // service callbacks dereference mCamera without checks.
        mCamera = getIntent().getExtras().getParcelable("camera");

        Intent intent = new Intent(this, BFStreamManagerService.class);
        // Binding is asynchronous, so updateGeofence does nothing if the dialog is confirmed
        // before onServiceConnected has run.
        bindService(intent, mConnectionStream, Context.BIND_AUTO_CREATE);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icn_back);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // mMap stays null until onMapReady, and addMarker silently skips drawing until then.
        mapFragment.getMapAsync(this);

        mEdit = findViewById(R.id.edit);
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering edit mode unlocks the location controls and relabels the button Update.
                // Leaving it returns to the active-fence state and redraws the saved address and
                // marker.
                if(!mEditMode) {
                    setupGeofenceUI(GeofenceState.UPDATE);
                } else {
                    // restore the last saved location
                    setupGeofenceUI(GeofenceState.DISABLE);
                    mLocationAddressTextView.setText(mOriginalAddressText);
                    addMarker(mOriginalLocation.getLatitude(), mOriginalLocation.getLongitude());
                }
                mEditMode = !mEditMode;
            }
        });

        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBar.setVisibility(View.GONE);

        mEnableButton = findViewById(R.id.enable);
        mEnableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message and the positive button reuse the button's current label, so the
                // same dialog reads as Enable, Disable or Update depending on geofenceState.
                AlertDialog.Builder builder = new AlertDialog.Builder(GeofenceActivity.this);
                builder
                    .setMessage("Would you like to " + mEnableButton.getText() + " auto privacy mode for location: \n\n" + mLocationAddressTextView.getText())
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(mEnableButton.getText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Acts on geofenceState as it is when the user confirms, not on the
                            // state when the dialog opened.
                            updateGeofence();

                        }
                    });
                builder.show();
            }
        });

        mCurrentLocationTextView = findViewById(R.id.current_loc);
        mCurrentLocationTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCurrentLocation();
            }
        });


        mLocationAddressTextView = findViewById(R.id.address);
        mLocationAddressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GeofenceActivity.this);
                // A single-line text field whose trimmed content is forward-geocoded when Done is
                // tapped.
                final EditText input = new EditText(GeofenceActivity.this);
                input.setMaxLines(1);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);
                builder.setMessage(getString(R.string.geofence_enter_address))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            final String address = input.getText().toString().trim();
                            mProgressBar.setVisibility(View.VISIBLE);
                            // Geocoder.getFromLocationName blocks, so it runs on AsyncTask's
                            // shared executor and the UI work is posted back through mHandler.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Asks for at most one match. An empty result leaves the
                                        // address text, the marker and mLastLocation unchanged,
                                        // and only hides the progress bar.
                                        final List<Address> list = mGeocoder.getFromLocationName(address, 1);
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(list.size() > 0) {
                                                    Address lastAddress = list.get(0);
                                                    mLocationAddressTextView.setText(lastAddress.getAddressLine(0));
                                                    addMarker(lastAddress.getLatitude(), lastAddress.getLongitude());
                                                    if(mLastLocation == null) {
                                                        // With no location yet, a Location with an empty
                                                        // provider string is created just to carry the
                                                        // geocoded latitude and longitude.
                                                        mLastLocation = new Location("");
                                                    }
                                                    mLastLocation.setLatitude(lastAddress.getLatitude());
                                                    mLastLocation.setLongitude(lastAddress.getLongitude());
                                                }
                                                mProgressBar.setVisibility(View.GONE);
                                            }
                                        });
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showToast(getString(R.string.no_address_found));
                                                mProgressBar.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                builder.show();
            }
        });

        // Seeds the controls from the camera's stored status. getLocationFromCloud may repaint
        // them again once the stored address resolves.
        if(mCamera.getGeofenceStatus()) {
            setupGeofenceUI(GeofenceState.DISABLE);
        } else {
            setupGeofenceUI(GeofenceState.ENABLE);
        }

        // Created here as well as in onResume, because onStart runs before onResume and may
        // already need the geocoder and the location client.
        initializeLocationClients();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without permission, the controls go to DENIED and the flow continues in
        // onRequestPermissionsResult. Coordinates of exactly 0,0 count as no saved location: lat
        // 0, lng 0 uses the device position, while lat 0, lng 10 loads the stored point.
        if (!checkPermissions()) {
            requestPermissions();
        } else {
            if(mCamera.getLongitude() == 0 && mCamera.getLatitude() == 0) {
                getCurrentLocation();
            } else {
                getLocationFromCloud();
            }
        }
    }

    /**
     * Loads the camera's stored point into mLastLocation and draws it immediately, then
     * reverse-geocodes it in the background to fill the address label.
     */
    private void getLocationFromCloud() {
        mProgressBar.setVisibility(View.VISIBLE);
        mLastLocation = new Location("");
        mLastLocation.setLatitude(mCamera.getLatitude());
        mLastLocation.setLongitude(mCamera.getLongitude());
        // A copy, since the address dialog changes mLastLocation in place.
        mOriginalLocation = new Location(mLastLocation);
        addMarker(mCamera.getLatitude(), mCamera.getLongitude());
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Up to five candidate addresses are requested, but only the first one's first
                    // line is shown and saved.
                    final List<Address> list = mGeocoder.getFromLocation(mCamera.getLatitude(), mCamera.getLongitude(), 5);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(list.size() > 0) {
                                Address lastAddress = list.get(0);
                                mLocationAddressTextView.setText(lastAddress.getAddressLine(0));
                                mOriginalAddressText = lastAddress.getAddressLine(0);
                                // Painting DISABLE and then ENABLE only when the camera reports no
                                // fence leaves the controls matching getGeofenceStatus. This
                                // happens only when an address was found.
                                setupGeofenceUI(GeofenceState.DISABLE);
                                if(!mCamera.getGeofenceStatus()) {
                                    setupGeofenceUI(GeofenceState.ENABLE);
                                }
                            }
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.no_address_found));
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Safe to call repeatedly, because initializeLocationClients only creates the clients that
        // are still null.
        initializeLocationClients();
    }

    /**
     * Lazily creates the geofencing client, the geocoder and the fused location client, each once
     * per activity instance.
     */
    private void initializeLocationClients() {
        if (mGeofencingClient == null) {
            mGeofencingClient = LocationServices.getGeofencingClient(this);
        }

        if(mGeocoder == null) {
            mGeocoder = new Geocoder(this);
        }

        if (mFusedLocationProviderClient == null) {
            mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service reference is still held after unbindService, so the callback registration
        // can be dropped before the field is nulled.
        if(streamManagerServiceBound) {
            unbindService(mConnectionStream);
            mStreamManagerService.unbindGeofenceSettingActivity();
            mStreamManagerService = null;
            streamManagerServiceBound = false;
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Asks for permission and disables the controls when location access is missing. Otherwise it
     * reverse-geocodes the device's last known position and makes it the candidate fence location.
     */
    @SuppressLint("MissingPermission")
    public void getCurrentLocation() {
        if (!checkPermissions()) {
            requestPermissions();
            setupGeofenceUI(GeofenceState.DENIED);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // The listener runs off the main thread, because the geocoder lookup blocks.
                    mFusedLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(AsyncTask.THREAD_POOL_EXECUTOR, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(final Location location) {
                            // A null last location means the fused provider has no fix. The
                            // controls are disabled, so a fence cannot be enabled without a
                            // location.
                            if (location == null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSnackbar("No Location Found, Please Check Google Play Services is up-to-date.");
                                        setupGeofenceUI(GeofenceState.DENIED);
                                    }
                                });
                            } else {
                                try {
                                    // Runs on the thread-pool listener thread, so this blocking
                                    // lookup does not stall the UI.
                                    final List<Address> list = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(list != null && list.size() > 0) {
                                                // mLastLocation is replaced only when an address
                                                // resolves, so a position without an address never
                                                // becomes the candidate. mOriginalLocation is left
                                                // alone, so Cancel still restores the saved point.
                                                mLastLocation = location;
                                                Address lastAddress = list.get(0);
                                                mLocationAddressTextView.setText(lastAddress.getAddressLine(0));
                                                addMarker(location.getLatitude(), location.getLongitude());
                                            } else {
                                                // The code is already on the main thread, so this
                                                // extra post only defers the toast to a later pass
                                                // of the message loop.
                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showToast(getString(R.string.no_address_found));
                                                    }
                                                });
                                            }
                                            mProgressBar.setVisibility(View.GONE);
                                        }
                                    });
                                } catch (IOException e) {
                                    // An I/O failure here only hides the progress bar; no toast is
                                    // shown and the previous candidate stays.
                                    e.printStackTrace();
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mProgressBar.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Draws the known candidate when there is one. Otherwise, if permission is held, it marks
        // the device's last known position after 500 ms without storing it in mLastLocation.
        mMap = googleMap;
        if(mLastLocation != null) {
            addMarker(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        } else {
            if (!checkPermissions()) {
                return;
            }

            mHandler.postDelayed(new Runnable() {
                @SuppressLint("MissingPermission")
                @Override
                public void run() {
                    mFusedLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(final Location location) {
                            if (location != null) {
                                addMarker(location.getLatitude(), location.getLongitude());
                            }
                        }
                    });
                }
            }, 500);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, in practice the home-up arrow enabled in onCreate, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records the state that updateGeofence acts on and repaints the controls for it. DENIED only
     * disables and hides controls, and leaves the labels set by the previous state.
     */
    private void setupGeofenceUI(GeofenceState state) {
        geofenceState = state;

        switch (geofenceState) {
            case ENABLE:
                mEdit.setEnabled(true);
                mEnableButton.setEnabled(true);
                mLocationAddressTextView.setEnabled(true);
                mLocationAddressTextView.setVisibility(View.VISIBLE);
                mCurrentLocationTextView.setEnabled(true);
                mCurrentLocationTextView.setVisibility(View.VISIBLE);
                // With no active fence there is no saved choice to return to, so the Edit/Cancel
                // control is hidden.
                mEdit.setVisibility(View.INVISIBLE);
                mEnableButton.setText(getString(R.string.enable));
                break;
            case DISABLE:
                mEdit.setEnabled(true);
                mEnableButton.setEnabled(true);
                // While a fence is active the address and current-location controls are locked, so
                // the location can change only after entering edit mode.
                mLocationAddressTextView.setEnabled(false);
                mLocationAddressTextView.setVisibility(View.VISIBLE);
                mCurrentLocationTextView.setEnabled(false);
                mCurrentLocationTextView.setVisibility(View.INVISIBLE);
                mEdit.setText(getString(R.string.edit));
                mEdit.setVisibility(View.VISIBLE);
                mEdit.setTextColor(ContextCompat.getColor(this, R.color.white));
                mEnableButton.setText(getString(R.string.disable));
                break;
            case UPDATE:
                mEdit.setEnabled(true);
                mEnableButton.setEnabled(true);
                mLocationAddressTextView.setEnabled(true);
                mLocationAddressTextView.setVisibility(View.VISIBLE);
                mCurrentLocationTextView.setEnabled(true);
                mCurrentLocationTextView.setVisibility(View.VISIBLE);
                mEdit.setVisibility(View.VISIBLE);
                mEdit.setText(getString(R.string.cancel));
                mEdit.setTextColor(ContextCompat.getColor(this, R.color.white));
                mEnableButton.setText(getString(R.string.update));
                break;
            case DENIED:
                mEdit.setEnabled(false);
                mCurrentLocationTextView.setVisibility(View.INVISIBLE);
                mLocationAddressTextView.setVisibility(View.INVISIBLE);
                mEnableButton.setEnabled(false);
                break;
        }
    }

    /**
     * Redraws the map around one point: clear removes the previous circle and marker, so only one
     * fence is ever shown. Nothing is drawn before the map is ready.
     */
    private void addMarker(double lat, double lng) {
        if(mMap != null) {
            mMap.clear();
            LatLng current = new LatLng(lat, lng);
            CircleOptions circleOptions = new CircleOptions()
                    .center(current)
                    .strokeColor(Color.argb(100, 255, 76, 0))
                    .fillColor(Color.argb(50, 255, 76, 0))
                    .radius(GeofenceConstants.GEOFENCE_RADIUS_IN_METERS);
            mMap.addCircle(circleOptions);
            mMap.addMarker(new MarkerOptions()
                    .position(current));
            // Jumps to zoom 17 before the animations, so they start from the new point and not
            // from the previous camera position.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(current, 17));
            mMap.animateCamera(CameraUpdateFactory.zoomIn());
            // Zoom to level 17, animating with a duration of 2 seconds.
            mMap.animateCamera(CameraUpdateFactory.zoomTo(17), 2000, null);
        }
    }

    /**
     * Sends the user's choice to the stream manager service. It does nothing unless the service is
     * bound and both a camera and a candidate location exist. The outcome arrives later in
     * onGeofenceUpdated and onGeofenceCoordinatesUpdated.
     */
    private void updateGeofence() {
        if(mStreamManagerService != null
                && streamManagerServiceBound
                && mCamera != null
                && mLastLocation != null) {
            String cameraId = mCamera.getId();
            // Coordinates are sent as decimal strings from String.valueOf, so a latitude of 37.5
            // is sent as "37.5".
            String latitude = String.valueOf(mLastLocation.getLatitude());
            String longitude = String.valueOf(mLastLocation.getLongitude());
            switch (geofenceState) {
                case ENABLE:
                    // ENABLE and UPDATE send the same pair: the enabled flag first, then the
                    // coordinates.
                    mStreamManagerService.updateGeofencing(cameraId, true);
                    mStreamManagerService.updateGeofencingCoordinates(cameraId, latitude, longitude);
                    break;
                case DISABLE:
                    // Disabling sends only the flag; the stored coordinates are left as they are.
                    mStreamManagerService.updateGeofencing(cameraId, false);
                    break;
                case UPDATE:
                    mStreamManagerService.updateGeofencing(cameraId, true);
                    mStreamManagerService.updateGeofencingCoordinates(cameraId, latitude, longitude);
                    break;
            }
        }
    }

    @Override
    public void onGeofenceUpdated(boolean success, final boolean enabled) {
        Log.v(TAG, "Geofence Updated: " + success);
        if(success) {
            if(enabled) {
                if(mLastLocation != null) {
                    // The old fence is removed first. The new one, built with the same camera-id
                    // request id, is added 500 ms later on the main thread.
                    removeGeofence(mCamera.getId());
                    setupGeofenceUI(GeofenceState.DISABLE);
                    final Geofence geofence = createGeofence(mLastLocation, mCamera.getId());
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addGeofence(geofence);
                        }
                    }, 500);
                    showToast(getString(R.string.geofence_enabled));
                }
            } else {
                setupGeofenceUI(GeofenceState.ENABLE);
                removeGeofence(mCamera.getId());
                showToast(getString(R.string.geofence_disabled));
                // Turning the fence off also switches this camera's privacy mode off. The reply
                // needs no settings screen.
                mStreamManagerService.updatePrivacyModeGeofenceHandler(mCamera.getId(), false, null);
            }
            // Copies the candidate, so later address edits to mLastLocation cannot change what
            // Cancel restores.
            mOriginalLocation = new Location(mLastLocation);
            mOriginalAddressText = mLocationAddressTextView.getText().toString();
        } else {
            showToast(getString(R.string.geofence_status_error));
        }
    }

    @Override
    public void onGeofenceCoordinatesUpdated(boolean success) {
        if(success) {
            Log.v(TAG, "Geofence Coordinates Updated");
            setupGeofenceUI(GeofenceState.DISABLE);
        } else {
            showToast(getString(R.string.geofence_coordinates_error));
        }
    }

    @Override
    public void onGeofenceTimelineAdded(boolean success, String geofenceTimelineId) {

    }

    @SuppressLint("MissingPermission")
    private void addGeofence(final Geofence geofence) {
        if (!checkPermissions()) {
            requestPermissions();
            return;
        }

        if (!checkPermissions()) {
            showSnackbar(getString(R.string.insufficient_permissions));
            return;
        }

        // All fences added here share one PendingIntent. Each is told apart in the transition
        // event by its request id, which is the camera id.
        mGeofencingClient.addGeofences(getGeofencingRequest(geofence), getGeofencePendingIntent()).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Log.v(TAG, "Adding geofences completed");
                } else {
                    String errorMessage = GeofenceErrorMessages.getErrorString(GeofenceActivity.this, task.getException());
                    Log.w(TAG, errorMessage);
                }
            }
        });
    }

    /**
     * Removes the system fence whose request id is the given camera id, the same id createGeofence
     * assigns, so only this camera's fence is affected.
     */
    private void removeGeofence(final String geofenceId) {
        if (!checkPermissions()) {
            requestPermissions();
            return;
        }

        if (!checkPermissions()) {
            showSnackbar(getString(R.string.insufficient_permissions));
            return;
        }

        final ArrayList<String> geofenceIds = new ArrayList<>();
        geofenceIds.add(geofenceId);

        mGeofencingClient.removeGeofences(geofenceIds).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Log.v(TAG, "removed geofences completed: " + String.valueOf(geofenceIds));
                } else {
                    // Get the status code for the error and log it using a user-friendly message.
                    String errorMessage = GeofenceErrorMessages.getErrorString(GeofenceActivity.this, task.getException());
                    Log.w(TAG, errorMessage);
                }
            }
        });
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest getGeofencingRequest(Geofence geofence) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofence(geofence);
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);
        return builder.build();
    }

    /**
     * Gets a PendingIntent to send with the request to add Geofences. Location Services issues
     * the Intent inside this PendingIntent whenever a geofence transition occurs.
     *
     * @return A PendingIntent for the BroadcastReceiver that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofenceBroadcastReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent for this receiver
        // intent and updates its extras rather than creating a second one.
        mGeofencePendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return mGeofencePendingIntent;
    }

    /**
     * Builds a circular fence around the location, using the camera id as the request id. It never
     * expires and reports both entering and leaving.
     */
    private Geofence createGeofence(Location location, String geofenceId) {
        Geofence geofence = new Geofence.Builder()
                .setRequestId(geofenceId)
                .setCircularRegion(
                        location.getLatitude(),
                        location.getLongitude(),
                        GeofenceConstants.GEOFENCE_RADIUS_IN_METERS
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
        Log.v(TAG, "Populated geofence:  " + geofence);
        return geofence;
    }


    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        // Only fine location is checked; each caller treats anything other than PERMISSION_GRANTED
        // as missing.
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Disables the controls first, so nothing can be used while the request is pending. When the
     * system says a rationale should be shown, an indefinite snackbar explains it and its OK
     * action sends the request. The answer always arrives in onRequestPermissionsResult.
     */
    private void requestPermissions() {
        setupGeofenceUI(GeofenceState.DENIED);
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
            Snackbar.make(findViewById(android.R.id.content), R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            ActivityCompat.requestPermissions(GeofenceActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    }).show();
        } else {
            Log.i(TAG, "Requesting permission");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // An empty result means the dialog was dismissed. The controls stay in DENIED until
            // the next onStart or the next request.
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                Log.i(TAG, "Permission granted");
                initializeLocationClients();
                // Mirrors onStart. With no stored point (0,0), the device position is marked after
                // 500 ms but is not stored in mLastLocation, and the controls go to ENABLE.
                // Otherwise the stored point is loaded.
                if(mCamera.getLongitude() == 0 && mCamera.getLatitude() == 0) {
                    mHandler.postDelayed(new Runnable() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void run() {
                            mFusedLocationProviderClient.getLastLocation()
                            .addOnSuccessListener(new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(final Location location) {
                                    if (location != null) {
                                        addMarker(location.getLatitude(), location.getLongitude());
                                    }
                                }
                            });
                        }
                    }, 500);
                    setupGeofenceUI(GeofenceState.ENABLE);
                } else {
                    getLocationFromCloud();
                }
            } else {
                // Permission denied.
                setupGeofenceUI(GeofenceState.DENIED);
                // Notify the user via a SnackBar that offers to open the app settings.
                showSnackbar(R.string.permission_denied_explanation, R.string.settings_page,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // Builds a package: URI for this app, so the settings intent opens
                                // this app's details page, where the permission can be granted by
                                // hand.
                                Uri uri = Uri.fromParts("package",
                                        "co.lordaren.butterfleye", null);
                                intent.setData(uri);
                                // Needed because the settings screen is started as a separate task
                                // from this activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
            }
        }
    }

    /**
     * Skips the snackbar when no content view exists yet, which avoids Snackbar.make receiving a
     * null view.
     */
    private void showSnackbar(String message) {
        View view = findViewById(android.R.id.content);
        if(view != null) {
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    /**
     * Shows a {@link Snackbar}.
     *
     * @param mainTextStringId The id for the string resource for the Snackbar text.
     * @param actionStringId   The text of the action item.
     * @param listener         The listener associated with the Snackbar action.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId,
                              View.OnClickListener listener) {
        // Indefinite, so the message stays until its action is tapped or it is swiped away; used
        // for the denied-permission path.
        Snackbar.make(
                findViewById(android.R.id.content),
                getString(mainTextStringId),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId), listener).show();
    }

    /**
     * The cast to LocalBinder requires the service to run in this process. On connect the activity
     * registers itself for geofence callbacks.
     */
    private ServiceConnection mConnectionStream = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BFStreamManagerService.LocalBinder binder = (BFStreamManagerService.LocalBinder) service;
            mStreamManagerService = binder.getService();
            mStreamManagerService.bindGeofenceSettingActivity(self);
            streamManagerServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the stale service reference is kept, but updateGeofence
            // checks the flag before using it.
            streamManagerServiceBound = false;
        }
    };

    @Override
    public void onPrivacyModeRetrieved(JSONObject modeObj, String cameraId) {

    }

    @Override
    public void onPrivacyModeUpdated(boolean success, String cameraId, boolean privacyMode) {

    }
}
