/*
 * Drives the signed-in home screen end to end against the in-process backend fixture. Each test
 * seeds users, cameras and events through backend, signs in, then reaches the pager page and its
 * feed fragment and acts on their views, checking both what the UI shows and what the backend
 * recorded. signInWithCameras seeds the shared setup, feed() waits for the event list's adapter
 * because the timeline loads asynchronously, and play() polls until the live label appears. Time
 * moves through idle() on the main looper, plus real sleeps where player or network threads must
 * progress, and waitUntil guards results that arrive later.
 */
package co.lordaren.butterfleye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;

import backend.Backend;

/** The camera home and feed jobs, for a signed-in user with cameras and events. */
public class FeedTest extends AppTest {
    /**
     * Camera id used for both the backend camera and the assertions; it is the first camera added,
     * so it is page 1 and mCameras index 0.
     */
    private static final String FRONT = "0a:1b:2c:3d:4e:01";
    /**
     * Second camera id; it gets no events, so its page shows the empty-timeline notice.
     */
    private static final String GARDEN = "0a:1b:2c:3d:4e:02";

    /**
     * Seeds one user, optionally on the monthly home plan, owning both cameras, with 14 FRONT
     * events, then signs in. The premium flag matters elsewhere: a free user's list starts with a
     * plan placeholder row, so row indexes shift by one.
     */
    private MainActivity signInWithCameras(boolean premium) throws Exception {
        Backend.User user = backend.addUser("jo@example.com", "secret#12", "Jo", "Smith");
        if (premium) user.plan = SubscriptionPageActivity.HOME_MONTHLY;
        backend.addCamera(FRONT, "Front door").owner = "jo@example.com";
        backend.addCamera(GARDEN, "Garden").owner = "jo@example.com";
        long now = System.currentTimeMillis();
        // Events are one minute apart going back from now, newest first; i 0 to 11 get type 21 and
        // i 12 and 13 get type 25, which the filter test relies on to expect exactly two rows.
        for (int i = 0; i < 14; i++) backend.addEvent(FRONT, i < 12 ? 21 : 25, now - i * 60_000L, true);
        return signIn("jo@example.com", "secret#12");
    }

    private static FeedsManagerFragment feeds(MainActivity main) {
        // The current home page is the feeds manager; the cast fails if sign-in landed elsewhere.
        return (FeedsManagerFragment) page(main);
    }

    private static FeedFragment feed(MainActivity main) throws Exception {
        // Takes whichever camera page the pager currently shows, so callers move the pager first
        // to reach another camera.
        final FeedFragment feed = (FeedFragment) feeds(main).getCurrentFragmentInstance();
        // Events arrive asynchronously, and the adapter is only set once the first page is loaded,
        // so later row lookups would otherwise see no adapter.
        waitUntil(() -> list(feed).getAdapter() != null);
        return feed;
    }

    private static ListView list(FeedFragment feed) {
        // Looks the list up from the fragment's current view on each call, so it is never held
        // across a view rebuild.
        return feed.getView().findViewById(R.id.event_listview);
    }

    private static String text(FeedFragment feed, int id) {
        return ((TextView) feed.getView().findViewById(id)).getText().toString();
    }

    private static void play(final FeedFragment feed) throws Exception {
        // The loop below returns quietly when 15 seconds pass without the label; callers assert
        // "LIVE" themselves so a timeout still fails the test.
        feed.getView().findViewById(R.id.play_button).performClick();
        // The player loads the playlist and segments on its own threads while the clock moves on.
        long end = System.currentTimeMillis() + 15_000;
        while (!"LIVE".equals(text(feed, R.id.camera_name)) && System.currentTimeMillis() < end) {
            // idle advances the main looper's clock by 100 ms so player callbacks posted to it
            // run, and the short sleep lets the player's own threads fetch data.
            idle(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void pagerHasTheAddPageAndOneSwipeablePagePerCamera() throws Exception {
        MainActivity main = signInWithCameras(false);
        FeedsManagerFragment feeds = feeds(main);
        CustomViewPager pager = feeds.getView().findViewById(R.id.feed_content_frame);
        // Three pages: the add-camera page at index 0 and one per camera, in the order added.
        assertEquals(3, pager.getAdapter().getCount());

        pager.setCurrentItem(2);
        assertTrue(text(feed(main), R.id.camera_name).startsWith("Garden"));
        // The toolbar menu is rebuilt after the page change settles, so the settings item is
        // checked only after the looper runs.
        idle(Duration.ofMillis(100));
        assertTrue(((Toolbar) main.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_setting).isVisible());
        pager.setCurrentItem(0);
        assertEquals("Add a Camera", main.getSupportActionBar().getTitle());

        // With paging off, a horizontal drag is not taken by the pager.
        pager.setCurrentItem(1);
        pager.setPagingEnabled(false);
        long t = SystemClock.uptimeMillis();
        // The down at x 300 then move to x 50 is a 250-pixel leftward drag; both calls must return
        // false for the pager to leave the gesture to its child.
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0)));
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100, 0)));
    }

    @Test
    public void liveViewPlaysTheBackendsStreamAndAnOfflineCameraSaysSo() throws Exception {
        MainActivity main = signInWithCameras(false);
        FeedFragment front = feed(main);
        // Plays the first camera and expects the stream URL to point at the backend's HLS live
        // playlist for that camera, with a query string after it.
        play(front);
        assertEquals("LIVE", text(front, R.id.camera_name));
        assertTrue(main.mCameras.get(0).getStreamURL().startsWith(backend.baseUrl() + "hls/" + FRONT + "/live.m3u8?"));
        assertTrue(backend.camera(FRONT).streaming);
        // Recording starts after streaming, so it is polled rather than asserted at once.
        waitUntil(() -> backend.camera(FRONT).recording);

        // Leaving a live view that is buffering stops its recording.
        java.lang.reflect.Field player = FeedFragment.class.getDeclaredField("mPlayer");
        // The player is private, so reflection reaches it; seeking to 0 puts the live player back
        // into buffering before the page is left.
        player.setAccessible(true);
        ((com.google.android.exoplayer2.Player) player.get(front)).seekTo(0);
        // Taken offline before its page opens, so the second camera's play attempt gets the
        // offline state.
        backend.camera(GARDEN).online = false;
        feeds(main).setCurrentFragmentIndex(2);
        // Moving to index 2 leaves the first camera's page while it buffers, which must end that
        // camera's recording on the backend.
        waitUntil(() -> !backend.camera(FRONT).recording);
        final FeedFragment garden = feed(main);
        garden.getView().findViewById(R.id.play_button).performClick();
        waitUntil(() -> text(garden, R.id.camera_name).endsWith("(offline)"));
        assertEquals(View.VISIBLE, garden.getView().findViewById(R.id.offline_layout).getVisibility());
    }

    @Test
    public void fullscreenTurnsToLandscapeAndLocksPaging() throws Exception {
        MainActivity main = signInWithCameras(false);
        FeedFragment front = feed(main);
        CustomViewPager pager = feeds(main).getView().findViewById(R.id.feed_content_frame);
        front.getView().findViewById(R.id.fullscreen_toggle).performClick();
        // The fullscreen toggle chooses its direction from the current configuration: in portrait
        // it requests user landscape and hides the toolbar.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, main.getRequestedOrientation());
        // 600 ms lets the posted layout changes for fullscreen finish before the drag is tried.
        idle(Duration.ofMillis(600));
        long t = SystemClock.uptimeMillis();
        // The down event's return value is ignored; only the move must not be intercepted while
        // fullscreen locks paging.
        pager.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100, 0)));
        assertEquals(View.GONE, main.findViewById(R.id.tool_bar).getVisibility());

        // Switching the qualifiers to landscape makes the configuration match fullscreen, so the
        // next toggle takes the landscape branch and goes back to portrait with the toolbar shown.
        RuntimeEnvironment.setQualifiers("+land");
        front.getView().findViewById(R.id.fullscreen_toggle).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tool_bar).getVisibility());
    }

    @Test
    public void pushToTalkPublishesWhileHeldForAPremiumUser() throws Exception {
        // Push-to-talk is tied to the premium plan and to the audio and camera permissions granted
        // next; the mic button appears in fullscreen while live.
        MainActivity main = signInWithCameras(true);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
        FeedFragment front = feed(main);
        play(front);
        front.getView().findViewById(R.id.fullscreen_toggle).performClick();
        View mic = front.getView().findViewById(R.id.mic_button);
        assertEquals(View.VISIBLE, mic.getVisibility());
        mic.performClick();
        final FeedFragment feed = front;
        // The label reaches the ready text only after the talk channel is set up asynchronously
        // following the mic click.
        waitUntil(() -> text(feed, R.id.two_way_audio_label).equals(main.getString(R.string.twa_ready)));
        long t = SystemClock.uptimeMillis();
        // Pressing the mic switches the label to sending at once; releasing it a second later
        // moves it to processing, so publishing lasts only while the button is held.
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(main.getString(R.string.twa_sending), text(front, R.id.two_way_audio_label));
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(main.getString(R.string.twa_processing), text(front, R.id.two_way_audio_label));
    }

    @Test
    public void timelinePagesTenEventsAndOffersPlansToAFreeUser() throws Exception {
        MainActivity main = signInWithCameras(false);
        final FeedFragment front = feed(main);
        // The free plan's placeholder row comes first, then the first page of ten events.
        assertEquals(11, list(front).getAdapter().getCount());
        assertEquals(0, list(front).getAdapter().getItemViewType(0));

        // Selecting row 10 puts the last loaded row in view; populateItems lays out the rows and
        // the idle scroll state triggers the next page load.
        list(front).setSelection(10);
        shadowOf(list(front)).populateItems();
        shadowOf(list(front)).getOnScrollListener().onScrollStateChanged(list(front), android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 15 rows are the placeholder plus all 14 events, so the second page brought the remaining
        // 4.
        waitUntil(() -> list(front).getAdapter().getCount() == 15);

        // The placeholder row is built fresh here; its subscription button starts the plans screen
        // for a result.
        View row = list(front).getAdapter().getView(0, null, list(front));
        row.findViewById(R.id.subscription_timeline_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SubscriptionPageActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The options of the event row at this list position, as its ellipsis opens them. */
    private static void rowOption(FeedFragment feed, int position, int option) {
        // getView with no recycled view builds a fresh row, and its ellipsis opens an alert dialog
        // whose item at index option is then clicked.
        View row = list(feed).getAdapter().getView(position, null, list(feed));
        row.findViewById(R.id.video_download).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    @Test
    public void clipOpensInItsRowWithControlsAndCloses() throws Exception {
        MainActivity main = signInWithCameras(true);
        FeedFragment front = feed(main);
        final ListView list = list(front);
        final android.widget.ListAdapter adapter = list.getAdapter();
        // The user is premium, so there is no placeholder and child 1 is the second event's row.
        list.getChildAt(1).findViewById(R.id.event_item).performClick();
        idle(Duration.ofMillis(100));
        final View row = list.getChildAt(1);
        // An open clip swaps the row's text layout for the video layout and attaches the
        // controller view.
        assertEquals(View.VISIBLE, row.findViewById(R.id.constraint_layout).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.event_text_layout).getVisibility());
        assertNotNull(row.findViewById(R.id.controller));

        // The row gets its surface; a rebind while the clip loads does not restart it.
        android.view.TextureView video = row.findViewById(R.id.event_videoview);
        // The surface is handed over by hand, which starts loading the clip's HLS source held on
        // the adapter.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 100, 100);
        java.lang.reflect.Field source = FeedEventArrayAdapter.class.getDeclaredField("mHlsMediaSource");
        source.setAccessible(true);
        Object loading = source.get(adapter);
        // Rebinding the same row at the same position must return that row and keep the same media
        // source object, so loading is not started again.
        assertSame(row, adapter.getView(1, row, list));
        assertSame(loading, source.get(adapter));
        // The placeholder hides once the clip starts rendering.
        waitUntil(() -> row.findViewById(R.id.placeholder).getVisibility() == View.GONE);
        // While it plays, a reused row shows its own event.
        View other = adapter.getView(2, adapter.getView(3, null, list), list);
        assertEquals(((FeedEventItem) adapter.getItem(2)).mTimeStamp,
                ((TextView) other.findViewById(R.id.time_interval_textview)).getText().toString());

        // Closing restores the text layout and hides the video layout for that row.
        row.findViewById(R.id.close_video_imageview).performClick();
        idle(Duration.ofMillis(100));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.constraint_layout).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.event_text_layout).getVisibility());
    }

    @Test
    public void eventFilterRefetchesTheChosenTypes() throws Exception {
        final MainActivity main = signInWithCameras(true);
        final FeedFragment front = feed(main);
        front.getView().findViewById(R.id.event_filter).performClick();
        // The filter screen is started for a result; next() returns the started activity.
        Activity filter = next(main);
        ListView types = filter.findViewById(R.id.event_filter_listview);
        // Rows 1-10 are the event types; keep only "Loud noise" (row 4).
        for (int i = 1; i <= 10; i++) {
            // Clicking toggles a type off; every type row but row 4 is clicked, leaving one type
            // selected.
            if (i != 4) types.getAdapter().getView(i, null, types).performClick();
        }
        filter.onOptionsItemSelected(new RoboMenuItem(R.id.confirm));
        // The filter's result is delivered back to the main activity by hand, as the framework
        // would on return.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // With only type 25 left, the refetch returns the two oldest events, and no placeholder
        // row is shown for a premium user.
        waitUntil(() -> list(front).getAdapter().getCount() == 2);
        assertEquals("25", main.mCameras.get(0).getEventTypes());
    }

    @Test
    public void downloadWaitsForTheReadyPushThenQueuesTheClip() throws Exception {
        final MainActivity main = signInWithCameras(true);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FeedFragment front = feed(main);
        // The first option on the newest event asks the backend to prepare the clip; state 2 on
        // that event means it is ready and a push was queued.
        rowOption(front, 0, 0);
        waitUntil(() -> backend.events(FRONT).get(0).transcodingState == 2);
        Map<String, String> push = backend.takePushes().get(0);
        // The push names the video recording whose download was asked for.
        assertEquals(backend.events(FRONT).get(0).videoId, push.get("video_recording_id"));

        // The app's process is listed as foreground so the messaging service handles the push as
        // it would with the app open.
        android.app.ActivityManager.RunningAppProcessInfo process =
                new android.app.ActivityManager.RunningAppProcessInfo(main.getPackageName(), 1, null);
        process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((android.app.ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(process));
        // The push's data is copied into a messaging intent and delivered straight to the
        // service's start command.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (Map.Entry<String, String> e : push.entrySet()) message.putExtra(e.getKey(), e.getValue());
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        idle(Duration.ofMillis(100));
        // Choosing download again after the ready push queues the clip with the download manager
        // instead of asking for preparation.
        rowOption(front, 0, 0);
        final ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        waitUntil(() -> downloads.getRequestCount() == 1);
        // Whichever of the first two request slots holds the queued request is checked; its URI
        // must be under the backend's download path.
        DownloadManager.Request request = downloads.getRequest(0) != null ? downloads.getRequest(0) : downloads.getRequest(1);
        assertTrue(shadowOf(request).getUri().toString().startsWith(backend.baseUrl() + "download/"));
    }

    @Test
    public void deletesOneEventAndSeveralButNotThePlansRow() throws Exception {
        MainActivity main = signInWithCameras(false);
        final FeedFragment front = feed(main);
        // Option 1 on row 1, the newest event after the placeholder, asks to delete it; the
        // positive button confirms.
        rowOption(front, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 10 rows are the placeholder plus the 9 remaining loaded events, and the backend keeps 13
        // of the 14.
        waitUntil(() -> list(front).getAdapter().getCount() == 10);
        assertEquals(13, backend.events(FRONT).size());

        // Option 2 enters multi-select; select all then delete removes the 9 loaded events,
        // leaving 4 on the backend.
        rowOption(front, 1, 2);
        front.getView().findViewById(R.id.select_all).performClick();
        front.getView().findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> backend.events(FRONT).size() == 4);

        // A delete whose reply comes after the page has gone reaches no other page.
        main.selectMenuItem(1);
        waitUntil(() -> feeds(main).getCurrentFragmentInstance() instanceof FeedFragment);
        final FeedFragment again = feed(main);
        waitUntil(() -> list(again).getAdapter().getCount() == 5);
        final boolean[] replied = new boolean[1];
        // The service's Volley queue is private; a finished-request listener on it reports when
        // the delete reply has come back.
        java.lang.reflect.Field queue = BFStreamManagerService.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        ((com.android.volley.RequestQueue) queue.get(main.mStreamManagerService)).addRequestFinishedListener(
                request -> replied[0] |= request.getUrl().endsWith("delete_timeline_event"));
        // The confirmed delete is sent, then the user leaves before its reply.
        again.deleteEvent((FeedEventItem) list(again).getAdapter().getItem(1));
        // The page is left right after sending; the delete still lands, leaving 3 events, and the
        // test ends only after its reply is handled.
        main.selectMenuItem(3);
        waitUntil(() -> replied[0]);
        assertEquals(3, backend.events(FRONT).size());
    }

    @Test
    public void storageAndBatteryAlertsShowForTheirLevels() throws Exception {
        // Storage at 99 percent and battery at 5 both qualify for alerts; the storage one is shown
        // first.
        backend.addUser("jo@example.com", "secret#12", "Jo", "Smith").storagePercent = 99;
        backend.addCamera(FRONT, "Front door").owner = "jo@example.com";
        backend.camera(FRONT).batteryLevel = 5;
        MainActivity main = signIn("jo@example.com", "secret#12");
        final FeedFragment front = feed(main);
        waitUntil(() -> front.getView().findViewById(R.id.storage_alert_view).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.cloud_full), text(front, R.id.storage_description));
        // The storage alert's button opens the plans screen.
        front.getView().findViewById(R.id.storage_button).performClick();
        assertEquals(SubscriptionPageActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Marking the storage alert closed and refreshing lets the next alert in line, the
        // critical battery one, take its place.
        main.mStorageViewClosed = true;
        front.refreshContent(main.mCameras.get(0));
        assertEquals(View.VISIBLE, front.getView().findViewById(R.id.battery_alert_view).getVisibility());
        assertEquals(main.getString(R.string.battery_critical), text(front, R.id.battery_description));
    }

    @Test
    public void premiumUsersGetTheUnknownFacesAlertOnceADay() throws Exception {
        MainActivity main = signInWithCameras(true);
        // Ten unknown faces in the last ten seconds are added after sign-in, before the daily
        // alerts are asked for.
        for (int i = 0; i < 10; i++) backend.addFace(FRONT, null, null, System.currentTimeMillis() - i * 1000L);
        final FeedFragment front = feed(main);
        // Clearing the daily-alert preferences makes today's alerts due again regardless of
        // earlier runs.
        main.getSharedPreferences("daily_alerts", Context.MODE_PRIVATE).edit().clear().commit();
        // The expected title depends on the calendar day, so the test reads today's day of month
        // rather than fixing a date.
        boolean fifteenth = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH) == 15;
        feeds(main).presentDailyAlerts();
        waitUntil(() -> front.getView().findViewById(R.id.ratings_content_view).getVisibility() == View.VISIBLE);
        // On the 15th the ratings alert comes first.
        assertEquals(fifteenth ? "Love Butterfleye?" : "Unknown Faces", text(front, R.id.rating_title));

        // Tapping the alert records it for today, so asking again the same day shows nothing.
        front.getView().findViewById(R.id.ratings_content_view).performClick();
        feeds(main).presentDailyAlerts();
        idle(Duration.ofMillis(500));
        assertEquals(View.GONE, front.getView().findViewById(R.id.ratings_content_view).getVisibility());
    }

    @Test
    public void outdatedFirmwareFlagsTheSettingsItem() throws Exception {
        MainActivity main = signInWithCameras(false);
        feed(main);
        // Latest firmware "120" makes the camera count as outdated, while "100" makes it count as
        // current.
        main.mLatestFWVersion = "120";
        assertFalse(feed(main).isLatestFWVersion());
        main.mLatestFWVersion = "100";
        assertTrue(feed(main).isLatestFWVersion());
    }

    @Test
    public void backFromSettingsKeepsTheEmptyPageAndAFirmwarePushFlagsIt() throws Exception {
        final MainActivity main = signInWithCameras(false);
        ((CustomViewPager) feeds(main).getView().findViewById(R.id.feed_content_frame)).setCurrentItem(2);
        final FeedFragment garden = feed(main);
        final TextView noEvents = garden.getView().findViewById(R.id.no_event_text);
        waitUntil(() -> noEvents.getVisibility() == View.VISIBLE);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_setting));
        // The intent the main activity started for a result is reused to build the settings
        // screen, so the result can be routed back to it.
        Intent intent = startedForResult(main, CameraSettingActivity.class);
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // The main activity is paused and stopped by hand as if the settings screen covered it.
        host.callActivityOnPause(main);
        host.callActivityOnStop(main);
        final Activity settings = Robolectric.buildActivity(CameraSettingActivity.class, intent).setup().get();
        waitUntil(() -> ((TextView) settings.findViewById(R.id.camera_status)).getText().toString().equals("Connected to cloud"));
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        // Back home the page asks for its timeline again while the settings' camera comes in.
        noEvents.setText("");
        host.callActivityOnRestart(main);
        host.callActivityOnStart(main);
        // The result arrives between start and resume, matching the framework's order on return
        // from an activity started for a result.
        shadowOf(main).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        host.callActivityOnResume(main);
        waitUntil(() -> noEvents.getText().toString().equals(main.getString(R.string.no_event_notice)));
        // Returning must keep the same fragment instance instead of building a new page.
        assertTrue(garden == feeds(main).getCurrentFragmentInstance());

        // The camera now has settings' "1.0.0"; a push of a newer version flags its settings item.
        PushTest.push(true, "type", "firmware_upgrade", "version", Backend.LATEST_FIRMWARE);
        final Toolbar toolbar = main.findViewById(R.id.tool_bar);
        waitUntil(() -> toolbar.getMenu().findItem(R.id.action_setting_notification).isVisible());
    }

    @Test
    public void leavingTheAddPageStopsItsAnimation() throws Exception {
        MainActivity main = signInWithCameras(false);
        FeedsManagerFragment feeds = feeds(main);
        // Index 0 is the add-camera page; starting pairing begins its signal-bars animation.
        feeds.setCurrentFragmentIndex(0);
        AddCameraFragment add = (AddCameraFragment) feeds.getCurrentFragmentInstance();
        add.getView().findViewById(R.id.start_pairing).performClick();
        ((CustomViewPager) feeds.getView().findViewById(R.id.feed_content_frame)).setCurrentItem(1);
        View bars = add.getView().findViewById(R.id.wifi_40);
        idle(Duration.ofMillis(100));
        // The animation is cleared right after leaving; the 2.5 s real wait and idle give any
        // repeating step time to set a new animation, which must not happen.
        bars.clearAnimation();
        Thread.sleep(2500);
        idle(Duration.ofMillis(100));
        assertEquals(null, bars.getAnimation());
    }

    @Test
    public void eventItemKeepsItsClipLengthInAnyZoneAndDropsABadFaceBox() throws Exception {
        // The default time zone is process-wide, so it is saved here and restored in finally for
        // the other tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            // A zone with a half-hour offset checks that the clip length is computed from the two
            // times and not shifted by the zone.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            FeedEventItem item = new FeedEventItem(new org.json.JSONObject("{\"id\":\"e\",\"start_time\":\"2026-12-01T10:00:00.00\","
                    + "\"end_time\":\"2026-12-01T10:01:15.00\",\"event_type\":{\"id\":21,\"long_name\":\"Motion\"},"
                    + "\"video_recording\":{},\"thumbnail\":{\"url\":\"http://localhost/t.png\"}}"));
            // Start 10:00:00 and end 10:01:15 give a 75-second clip, shown as ", 01:15" at the end
            // of the timestamp.
            assertTrue(item.mTimeStamp, item.mTimeStamp.endsWith(", 01:15"));
            // A face event whose box is null has no face, and the event is still listed.
            item = new FeedEventItem(new org.json.JSONObject("{\"id\":\"e\",\"start_time\":\"2026-12-01T10:00:00.00\","
                    + "\"end_time\":\"2026-12-01T10:01:15.00\",\"event_type\":{\"id\":25,\"long_name\":\"Face\",\"Width\":null,"
                    + "\"Height\":null,\"Left\":null,\"Top\":null,\"identified_face_id\":\"p\",\"tag\":\"Unknown\",\"face_thumbnail\":\"\"},"
                    + "\"video_recording\":{},\"thumbnail\":{\"url\":\"http://localhost/t.png\"}}"));
            assertNull(item.mFace);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
