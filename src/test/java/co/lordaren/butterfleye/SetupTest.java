/*
 * Robolectric tests walk through adding a camera, joining it to Wi-Fi, renaming it and changing
 * its settings. Each outcome is checked both on the inherited backend object and on the activities
 * the app starts. Most tests begin with signInWith, which seeds an account and owned cameras,
 * grants the location permissions a Bluetooth LE scan needs, and signs in; a StandInCamera
 * advertises wherever a test needs a camera nearby. Results between screens are passed by hand.
 * The test takes the intent an activity started for result, builds that activity itself, and feeds
 * the result code back with receiveResult. openSettings, dialogTitled and pickTime are shared
 * steps for the settings screens and their dialogs.
 */
package co.lordaren.butterfleye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import camera.StandInCamera;

/** Camera pairing, Wi-Fi setup and settings, with the stand-in camera over Bluetooth LE. */
public class SetupTest extends AppTest {
    private static final String FRONT = "0a:1b:2c:3d:4e:01";
    private static final String PORCH = "0a:1b:2c:3d:4e:5f";

    /**
     * Each camera is named "Camera " plus its id from index 15 on, so "0a:1b:2c:3d:4e:01" becomes
     * "Camera 01". The backend lists cameras in insertion order, which is why tests can read
     * mCameras.get(1) as the second argument.
     */
    private MainActivity signInWith(String... cameras) throws Exception {
        backend.addUser("jo@example.com", "secret#12", "Jo", "Smith");
        for (String id : cameras) backend.addCamera(id, "Camera " + id.substring(15)).owner = "jo@example.com";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return signIn("jo@example.com", "secret#12");
    }

    @Test
    public void pairingClaimsTheCameraNextToThePhone() throws Exception {
        final MainActivity main = signInWith(FRONT);
        // PORCH is known to the backend but has no owner, so the pairing claim can succeed;
        // Backend.claim refuses a camera owned by another account with 409.
        backend.addCamera(PORCH, "Porch");
        new StandInCamera(PORCH).advertise(-40);
        FeedsManagerFragment feeds = (FeedsManagerFragment) page(main);
        feeds.setCurrentFragmentIndex(0);
        feeds.getCurrentFragmentInstance().getView().findViewById(R.id.start_pairing).performClick();
        // The second camera shows up in mCameras only some time after the click, so the test waits
        // for it instead of checking at once.
        waitUntil(() -> main.mCameras.size() == 2);

        // The intent main started for WifiSettingActivity must carry new=true, and by this point
        // the backend must already record the claim.
        Intent wifiSetup = startedForResult(main, WifiSettingActivity.class);
        assertTrue(wifiSetup.getBooleanExtra("new", false));
        assertEquals("jo@example.com", backend.camera(PORCH).owner);
        assertEquals(PORCH, main.mCameras.get(1).getId());
        // The camera joins the pager.
        feeds.setCurrentFragmentIndex(2);
        // With two cameras the pager has a page at index 2 for PORCH, after the add page and
        // FRONT's page.
        assertEquals(2, feeds.getCurrentFragmentIndex());

        // Set up and named: signed in again, on the new camera's page.
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // The empty loop above drains every activity already recorded as started. That way the
        // activity that next(main) returns is the one this result causes.
        shadowOf(main).receiveResult(wifiSetup, Activity.RESULT_OK, null);
        // A successful setup result takes main to the login screen, which signs in again and opens
        // a fresh MainActivity.
        final Activity login = next(main);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity again = (MainActivity) next(login);
        assertEquals(2, ((FeedsManagerFragment) page(again)).getCurrentFragmentIndex());
        assertEquals(PORCH, again.mCameras.get(1).getId());
    }

    @Test
    public void withSixCamerasPairShowsTheWarningAndScansNot() throws Exception {
        // PORCH is seeded and advertising before sign-in, so the camera count is the only thing
        // that can keep it unclaimed.
        backend.addCamera(PORCH, "Porch");
        new StandInCamera(PORCH).advertise(-40);
        final MainActivity main = signInWith(FRONT, "0a:1b:2c:3d:4e:02", "0a:1b:2c:3d:4e:03", "0a:1b:2c:3d:4e:04",
                "0a:1b:2c:3d:4e:05", "0a:1b:2c:3d:4e:06");
        FeedsManagerFragment feeds = (FeedsManagerFragment) page(main);
        feeds.setCurrentFragmentIndex(0);
        final View add = feeds.getCurrentFragmentInstance().getView();
        add.findViewById(R.id.start_pairing).performClick();
        // The add page must show its maximum-cameras layout and hide the pairing instruction.
        // PORCH's owner must stay null, proving that no claim was sent.
        waitUntil(() -> add.findViewById(R.id.add_camera_max_layout).isShown());
        assertEquals(View.GONE, add.findViewById(R.id.pair_camera_instruction).getVisibility());
        assertEquals(null, backend.camera(PORCH).owner);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void wifiSetupJoinsTheNetworkThenNamesTheCamera() throws Exception {
        // Only Home1's password matters below: a wrong one is refused and "secret123" is accepted.
        StandInCamera camera = new StandInCamera(PORCH, new StandInCamera.Network("Home1", -60, 3, "secret123"),
                new StandInCamera.Network("Cafe", -75, 0, ""));
        camera.advertise(-70);
        final MainActivity main = signInWith(FRONT, PORCH);
        // PORCH is the second camera given to signInWith, so it sits at index 1. product_id and
        // token come from the signed-in activity, so the setup screens call the backend as that
        // user.
        Intent intent = new Intent(main, WifiSettingActivity.class).putExtra("camera", main.mCameras.get(1))
                .putExtra("new", true).putExtra("product_id", main.mSubscription).putExtra("token", main.mToken);
        org.robolectric.android.controller.ActivityController<WifiSettingActivity> wifiScreen =
                Robolectric.buildActivity(WifiSettingActivity.class, intent).setup();
        final Activity wifiSetting = wifiScreen.get();
        final ListView networks = wifiSetting.findViewById(R.id.wifi_list);
        // The list fills from the camera over Bluetooth LE, so its size is polled; the camera's
        // two networks give three rows here.
        waitUntil(() -> networks.getAdapter() != null && networks.getAdapter().getCount() == 3);
        // Opened without a camera, the screen sets nothing up and still closes.
        Robolectric.buildActivity(WifiSettingActivity.class, new Intent()).setup().pause().stop().destroy();
        // Back from the background, the list is polled again and shows a new network.
        wifiScreen.pause().stop().restart().start().resume();
        // The camera's network list is changed through reflection on its private field mNetworks.
        // Renaming that field in StandInCamera makes getDeclaredField throw NoSuchFieldException.
        // The unchecked cast below is what the method's SuppressWarnings covers.
        java.lang.reflect.Field seen = StandInCamera.class.getDeclaredField("mNetworks");
        seen.setAccessible(true);
        ((java.util.List<StandInCamera.Network>) seen.get(camera)).add(new StandInCamera.Network("Office", -80, 3, "office1"));
        waitUntil(() -> networks.getAdapter().getCount() == 4);
        // Row 0 must be the network whose password is "secret123" for the second attempt to
        // succeed; with these networks that is Home1.
        shadowOf(networks).performItemClick(0);

        final Activity password = next(wifiSetting);
        type(password, R.id.password, "wrong-one");
        password.onOptionsItemSelected(new RoboMenuItem(R.id.confirm));
        // A wrong password keeps the screen open and shows the invalid-password state instead of
        // finishing.
        waitUntil(() -> text(password, R.id.wifi_state).equals(main.getString(R.string.wifi_state_invalid_pw)));
        type(password, R.id.password, "secret123");
        password.onOptionsItemSelected(new RoboMenuItem(R.id.confirm));
        waitUntil(password::isFinishing);
        // The password screen was built separately, so its result code is handed back to
        // wifiSetting by hand, against the intent wifiSetting started for it.
        shadowOf(wifiSetting).receiveResult(shadowOf(wifiSetting).getNextStartedActivityForResult().intent,
                shadowOf(password).getResultCode(), null);

        // A free user is offered the plans first, then names the camera.
        Intent plans = shadowOf(wifiSetting).getNextStartedActivityForResult().intent;
        // New backend users are on FREE_PLAN, which is not in PREMIUM_PLANS, so the plans page
        // comes first; cancelling it moves on to the rename screen.
        assertEquals(SubscriptionPageActivity.class.getName(), plans.getComponent().getClassName());
        shadowOf(wifiSetting).receiveResult(plans, Activity.RESULT_CANCELED, null);
        final Activity rename = next(wifiSetting);
        type(rename, R.id.modified_camera_name, "Porch");
        rename.onOptionsItemSelected(new RoboMenuItem(R.id.confirm));
        waitUntil(rename::isFinishing);
        // The name reaches backend.camera(PORCH).name only through the update_camera_name
        // endpoint, so this proves the request was sent.
        assertEquals("Porch", backend.camera(PORCH).name);
        shadowOf(wifiSetting).receiveResult(shadowOf(wifiSetting).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        Intent setup = shadowOf(wifiSetting).getNextStartedActivityForResult().intent;
        // camera_connected_time must be a recent System.currentTimeMillis value, within 60 000 ms
        // of now; a missing extra reads as 0 and fails.
        assertTrue(System.currentTimeMillis() - setup.getLongExtra("camera_connected_time", 0) < 60_000);
        final Activity waiting = Robolectric.buildActivity(CameraSetupActivity.class, setup).setup().get();
        // The waiting screen is given 30 seconds of idle time and must finish on its own within
        // it.
        idle(Duration.ofSeconds(30));
        assertTrue(waiting.isFinishing());
        shadowOf(wifiSetting).receiveResult(setup, Activity.RESULT_OK, null);
        // An OK result from the waiting screen must close the Wi-Fi screen as well.
        assertTrue(wifiSetting.isFinishing());
    }

    @Test
    public void renameSendsTheNewName() throws Exception {
        MainActivity main = signInWith(FRONT);
        // FRONT is the only camera, so index 0 is FRONT.
        final Activity rename = launch(CameraRenameActivity.class, new Intent().putExtra("camera", main.mCameras.get(0)));
        ListView suggestions = rename.findViewById(R.id.name_suggestion_list);
        shadowOf(suggestions).performItemClick(0);
        String suggestion = text(rename, R.id.modified_camera_name);
        // Suggestion row 0 fills the name field; it must be non-empty so that the backend check
        // below compares a real name.
        assertTrue(!suggestion.isEmpty());
        rename.onOptionsItemSelected(new RoboMenuItem(R.id.confirm));
        waitUntil(rename::isFinishing);
        assertEquals(suggestion, backend.camera(FRONT).name);
    }

    private Activity openSettings(final MainActivity main) throws Exception {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_setting));
        // The settings screen is built from the intent main started for result. The wait on
        // "Connected to cloud" relies on backend cameras being online by default.
        final Activity settings = Robolectric.buildActivity(CameraSettingActivity.class,
                startedForResult(main, CameraSettingActivity.class)).setup().get();
        waitUntil(() -> text(settings, R.id.camera_status).equals("Connected to cloud"));
        return settings;
    }

    @Test
    public void settingsShowStatusAndChangeTheCamera() throws Exception {
        StandInCamera camera = new StandInCamera(FRONT);
        camera.advertise(-70);
        final MainActivity main = signInWith(FRONT);
        final Activity settings = openSettings(main);
        // camera_status returns current_version with its dots, and a new backend Camera starts at
        // "1.0.0".
        assertEquals("1.0.0", text(settings, R.id.firmware_version));
        assertEquals(FRONT, text(settings, R.id.camera_id));

        // The first tap binds the Bluetooth service; the camera blinks on the next.
        click(settings, R.id.identify_camera);
        idle(Duration.ofMillis(100));
        click(settings, R.id.identify_camera);
        // identifyCount counts the blink requests the StandInCamera received; the two taps must
        // add up to exactly one.
        waitUntil(() -> camera.identifyCount == 1);

        click(settings, R.id.privacy_switch);
        // The flag is read from the backend, so this waits for the privacy request itself, not
        // just for the switch to change.
        waitUntil(() -> backend.camera(FRONT).privacy);

        // The camera's 1.0.0 is older than the latest firmware: the update is offered and approved.
        waitUntil(() -> text(settings, R.id.firmware_update).equals(main.getString(R.string.firmware_update_available)));
        // The update button must be both visible and enabled.
        assertTrue(settings.findViewById(R.id.firmware_update).isShown() && settings.findViewById(R.id.firmware_update).isEnabled());
        // The privacy reply's dialog may open after the offer, so the offer is found by its title.
        waitUntil(() -> dialogTitled("Firmware Update Available") != null);
        dialogTitled("Firmware Update Available").getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // approve_firmware_upgrade sets firmwareUpgradeStart only when the camera is online, is
        // not on LATEST_FIRMWARE "1.2.0" and has no upgrade running. A non-zero value therefore
        // proves the approval was accepted.
        waitUntil(() -> backend.camera(FRONT).firmwareUpgradeStart != 0);
        assertTrue(settings.isFinishing());

        final Activity again = openSettings(main);
        click(again, R.id.remove_camera);
        // The latest alert dialog is taken as the remove confirmation opened by the click just
        // before.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(again::isFinishing);
        // On the backend, unclaiming clears owner, privacy and geofencing and drops the camera's
        // timeline events; the result intent asks main to restart.
        assertEquals(null, backend.camera(FRONT).owner);
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("restart", false));
    }
    @Test
    public void notificationSettingsSaveFiltersAndQuietHours() throws Exception {
        backend.addUser("jo@example.com", "secret#12", "Jo", "Smith").plan = SubscriptionPageActivity.HOME_YEARLY;
        backend.addCamera(FRONT, "Front door").owner = "jo@example.com";
        final MainActivity main = signIn("jo@example.com", "secret#12");
        Activity settings = openSettings(main);
        click(settings, R.id.notification_setting);
        final Activity notifications = Robolectric.buildActivity(NotificationSettingActivity.class,
                startedForResult(settings, NotificationSettingActivity.class)).setup().get();
        final android.widget.Switch noise = notifications.findViewById(R.id.noise);
        // A new backend camera enables every type in NOTIFICATION_EVENT_TYPES, including 25, so
        // the noise switch turns checked once the filters have loaded.
        waitUntil(noise::isChecked);
        noise.setChecked(false);
        android.widget.Switch quiet = notifications.findViewById(R.id.notification_schedule);
        quiet.performClick();
        assertEquals(android.view.View.VISIBLE, notifications.findViewById(R.id.time_picker).getVisibility());
        pickTime(notifications, R.id.time_picker_from, 22);
        // With one time picked, nothing is stored and the screen stays.
        notifications.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // 600 ms of idle gives a save the time it would need to finish the screen, so the screen
        // still being open shows nothing was saved.
        idle(java.time.Duration.ofMillis(600));
        assertFalse(notifications.isFinishing());
        pickTime(notifications, R.id.time_picker_to, 7);
        notifications.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Unchecking noise must disable type 25. The backend sets scheduleEnabled only when both
        // times match two digits, a colon and two digits. Hours 22 and 7 must therefore arrive in
        // a form such as "22:00" and "07:00"; anything else is refused with 400.
        waitUntil(() -> !backend.camera(FRONT).notificationTypes.contains(25) && backend.camera(FRONT).scheduleEnabled);
    }

    /**
     * Returns the first shown AlertDialog whose title text equals title, or null. contentEquals
     * compares against the CharSequence that getTitle gives.
     */
    private static android.app.AlertDialog dialogTitled(String title) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (dialog instanceof android.app.AlertDialog && title.contentEquals(shadowOf(dialog).getTitle()))
                return (android.app.AlertDialog) dialog;
        return null;
    }

    private static void pickTime(Activity activity, int button, int hour) {
        click(activity, button);
        // The latest dialog must be the TimePickerDialog the click opened; anything else fails
        // this cast with ClassCastException.
        android.app.TimePickerDialog dialog = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The minute is always 0, so only the hour varies between calls.
        dialog.updateTime(hour, 0);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
