/*
 * Exercises the auto-privacy geofence flow against the in-process backend: openGeofence seeds a
 * premium user with one camera, grants location access, fakes a GPS fix and a geocoder answer, and
 * opens the geofence screen for that camera. Tests confirm the enable button's dialog and check
 * the camera's backend fields, then feed the transition service the intents the fence's receiver
 * started, as Android would run them, checking privacy, logged events and notifications. Another
 * test starts the transition service directly with a dwell transition to check it stops itself
 * after three minutes.
 */
package co.lordaren.butterfleye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Auto privacy: the fence set from the geofence screen, and what crossing it does. */
public class GeofenceTest extends AppTest {
    /**
     * Camera id shared between the backend seed and the backend assertions.
     */
    private static final String FRONT = "0a:1b:2c:3d:4e:01";

    /**
     * Builds a GPS fix at the given coordinates, stamped with the current time.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private GeofenceActivity openGeofence() throws Exception {
        // The premium monthly plan is set because auto privacy is offered to that plan.
        backend.addUser("jo@example.com", "secret#12", "Jo", "Smith").plan = SubscriptionPageActivity.HOME_MONTHLY;
        backend.addCamera(FRONT, "Front door").owner = "jo@example.com";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The last known fix at 40.0, -75.0 is where the fence is later placed and checked.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(40.0, -75.0));
        MainActivity main = signIn("jo@example.com", "secret#12");
        // The screen is only created at first; its geocoder field exists after create, so the fake
        // answer is set before start and resume use it.
        org.robolectric.android.controller.ActivityController<GeofenceActivity> screen = Robolectric.buildActivity(
                GeofenceActivity.class, new Intent(main, GeofenceActivity.class).putExtra("camera", main.mCameras.get(0))).create();
        // The platform's geocoder answers for this place.
        java.lang.reflect.Field geocoder = GeofenceActivity.class.getDeclaredField("mGeocoder");
        geocoder.setAccessible(true);
        android.location.Address address = new android.location.Address(java.util.Locale.US);
        address.setAddressLine(0, "1 Main Street");
        address.setLatitude(40.0);
        address.setLongitude(-75.0);
        // The fake geocoder returns this one address for any lookup, so the address field is
        // expected to read "1 Main Street".
        shadowOf((android.location.Geocoder) geocoder.get(screen.get())).setFromLocation(java.util.Collections.singletonList(address));
        final GeofenceActivity geofence = screen.start().resume().visible().get();
        waitUntil(() -> ((android.widget.TextView) geofence.findViewById(R.id.address)).getText().toString().equals("1 Main Street"));
        return geofence;
    }

    /** The transition service the fence's receiver started, as Android would run it next. */
    private static Intent startedTransitionService() {
        Intent started;
        // Started services are drained in order, skipping any that are not the transition service;
        // an empty queue ends in an AssertionError.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(GeofenceTransitionService.class.getName())) return started;
        }
        throw new AssertionError("the transition service was not started");
    }

    private static void confirm(GeofenceActivity geofence) {
        click(geofence, R.id.enable);
        // The enable button asks for confirmation; the positive button carries out enable, update
        // or disable depending on the screen's mode.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void autoPrivacyIsEnabledEditedAndDisabledAtTheCurrentLocation() throws Exception {
        final GeofenceActivity geofence = openGeofence();
        assertEquals(geofence.getString(R.string.enable), ((Button) geofence.findViewById(R.id.enable)).getText().toString());
        confirm(geofence);
        // Enabling saves the fence at the current fix, so the backend camera gets geofencing on
        // and the same coordinates.
        waitUntil(() -> backend.camera(FRONT).geofencing && backend.camera(FRONT).latitude == 40.0);
        assertEquals(-75.0, backend.camera(FRONT).longitude, 0.0);
        waitUntil(() -> geofence.getString(R.string.geofence_enabled).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        // The first tap on Edit enters edit mode, offering to update the fence.
        click(geofence, R.id.edit);
        assertEquals(geofence.getString(R.string.update), ((Button) geofence.findViewById(R.id.enable)).getText().toString());
        // A second tap leaves edit mode, and the button goes back to offering disable for the
        // active fence.
        click(geofence, R.id.edit);
        assertEquals(geofence.getString(R.string.disable), ((Button) geofence.findViewById(R.id.enable)).getText().toString());

        // Privacy is set on the backend first so the disable is seen to clear it as well as
        // geofencing.
        backend.camera(FRONT).privacy = true;
        confirm(geofence);
        waitUntil(() -> !backend.camera(FRONT).geofencing && !backend.camera(FRONT).privacy);
    }

    @Test
    public void crossingTheFenceTurnsPrivacyOffAndOnAndNotifies() throws Exception {
        final GeofenceActivity geofence = openGeofence();
        confirm(geofence);
        waitUntil(() -> geofence.getString(R.string.geofence_enabled).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // The wait lets the fence registration finish, after which the receiver has started the
        // transition service.
        idle(Duration.ofMillis(600));
        // Registered while the phone is inside: entering is reported at once.
        Intent entered = startedTransitionService();
        Robolectric.buildService(GeofenceTransitionService.class, entered).create().startCommand(0, 1);
        idle(Duration.ofMillis(1100));
        // Entering turns privacy on and logs one event of type 42 on the backend.
        waitUntil(() -> backend.camera(FRONT).privacy && backend.events(FRONT).size() == 1);
        assertEquals(42, backend.events(FRONT).get(0).type);

        LocationManager locations = (LocationManager) geofence.getSystemService(Context.LOCATION_SERVICE);
        // Moving 0.01 degree north, about 1.1 km, takes the phone outside the fence, which starts
        // the service again for a leave.
        shadowOf(locations).simulateLocation(at(40.01, -75.0));
        idle(Duration.ofMillis(100));
        Intent left = startedTransitionService();
        Robolectric.buildService(GeofenceTransitionService.class, left).create().startCommand(0, 1);
        idle(Duration.ofMillis(1100));
        // Leaving turns privacy off and logs a second event; the type 43 event may be either entry
        // depending on order.
        waitUntil(() -> !backend.camera(FRONT).privacy && backend.events(FRONT).size() == 2);
        NotificationManager notifications = (NotificationManager) geofence.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> shadowOf(notifications).getAllNotifications().size() >= 2);
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(backend.events(FRONT).get(1).type == 43 || backend.events(FRONT).get(0).type == 43);
    }

    @Test
    public void aTransitionThatIsNotSentStillEndsTheServiceAfterThreeMinutes() throws Exception {
        java.util.HashMap<String, Integer> dwell = new java.util.HashMap<>();
        // The map keys a camera id to a transition code; 4 is neither the enter nor the leave code
        // the service acts on.
        dwell.put(FRONT, 4); // dwelling: neither entering nor leaving
        GeofenceTransitionService service = Robolectric.buildService(GeofenceTransitionService.class,
                new Intent().putExtra(GeofenceConstants.INTENT_GEOFENCES, dwell)).create().startCommand(0, 1).get();
        // The service runs in the foreground with a notification from its start.
        assertTrue(shadowOf(service).getLastForegroundNotification().getSmallIcon() != null);
        // Advancing the looper three minutes runs the service's timeout, after which it must have
        // stopped itself.
        idle(Duration.ofMinutes(3));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
