/*
 * Robolectric tests start the app's messaging and token services the way Firebase would, then
 * check what the app does with what they receive. The push helper first sets how important the
 * app's process looks to the ActivityManager shadow. That decides whether a push acts on the open
 * screen or becomes a notification. The helper then delivers the push as one service start
 * command. The token test reads the Firebase token before and after running the ID service and
 * compares both with what the service saved in shared preferences.
 */
package co.lordaren.butterfleye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Pushes and the push token. */
public class PushTest extends AppTest {
    private static final String FRONT = "0a:1b:2c:3d:4e:01";
    private static final String GARDEN = "0a:1b:2c:3d:4e:02";

    /**
     * Keys and values alternate, so an odd count of strings throws ArrayIndexOutOfBoundsException
     * at keysAndValues[i + 1]; every value is put as a String extra.
     */
    static void push(boolean foreground, String... keysAndValues) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), 1, null);
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "cloud");
        for (int i = 0; i < keysAndValues.length; i += 2) message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        // The service is created and started once with flags 0 and start id 1, so it handles
        // exactly this one intent.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void foregroundPushesActOnTheirTypeAndBackgroundOnesNotify() throws Exception {
        backend.addUser("jo@example.com", "secret#12", "Jo", "Smith");
        backend.addCamera(FRONT, "Front door").owner = "jo@example.com";
        backend.addCamera(GARDEN, "Garden").owner = "jo@example.com";
        MainActivity main = signIn("jo@example.com", "secret#12");

        // GARDEN was added second, so its page is index 2. Index 0 is the add-camera page, where
        // SetupTest clicks start_pairing, and FRONT takes index 1.
        push(true, "camera_id", GARDEN, "event_type_id", "21", "alert", "Motion in the garden");
        // The check runs after a short idle so that work the push posted has had time to run.
        idle(java.time.Duration.ofMillis(100));
        assertEquals(2, ((FeedsManagerFragment) page(main)).getCurrentFragmentIndex());
        push(true, "type", "firmware_upgrade", "version", "120");
        idle(java.time.Duration.ofMillis(100));
        // A firmware_upgrade push carries the version as text, and the activity must keep it
        // exactly as sent.
        assertEquals("120", main.mLatestFWVersion);

        push(false, "camera_id", FRONT, "event_type_id", "21", "alert", "Motion at the front door");
        push(false, "camera_id", GARDEN, "event_type_id", "21", "alert", "Motion in the garden");
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 is read as the newest notification; the GARDEN push was posted last.
        Notification latest = shadowOf(manager).getAllNotifications().get(0);
        // The second notification opens at its own camera, not the first one's.
        Intent tap = shadowOf(latest.contentIntent).getSavedIntent();
        assertEquals(GARDEN, tap.getStringExtra("notif_camera_id"));
        assertTrue(tap.getBooleanExtra("restart", false));
        // A cold start from the tap signs in again before showing that camera.
        final android.app.Activity login = next(Robolectric.buildActivity(MainActivity.class, tap).setup().get());
        assertTrue(login instanceof LoginActivity);
        // The login screen starts its next activity only after signing in, so the test waits for
        // that start before taking the activity.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(2, ((FeedsManagerFragment) page((MainActivity) next(login))).getCurrentFragmentIndex());
    }

    @Test
    public void refreshStoresTheNewToken() {
        // The token is read before the service runs, so the checks below prove that a new value
        // was stored rather than the old one.
        String before = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildService(MyFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        // The file name "app_info" and the keys "appToken" and "refreshed" must match what the
        // service writes. A rename on either side makes these reads return null and false.
        SharedPreferences info = RuntimeEnvironment.getApplication().getSharedPreferences("app_info", Context.MODE_PRIVATE);
        String stored = info.getString("appToken", null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), stored);
        assertNotEquals(before, stored);
        assertTrue(info.getBoolean("refreshed", false));
    }
}
