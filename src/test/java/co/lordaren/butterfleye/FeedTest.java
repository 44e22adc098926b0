package co.lordaren.butterfleye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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

/** The camera home and feed jobs (H1-H11), for a signed-in user with cameras and events. */
public class FeedTest extends AppTest {
    private static final String FRONT = "0a:1b:2c:3d:4e:01";
    private static final String GARDEN = "0a:1b:2c:3d:4e:02";

    private MainActivity signInWithCameras(boolean premium) throws Exception {
        Backend.User user = backend.addUser("jo@example.com", "secret#12", "Jo", "Smith");
        if (premium) user.plan = SubscriptionPageActivity.HOME_MONTHLY;
        backend.addCamera(FRONT, "Front door").owner = "jo@example.com";
        backend.addCamera(GARDEN, "Garden").owner = "jo@example.com";
        long now = System.currentTimeMillis();
        for (int i = 0; i < 14; i++) backend.addEvent(FRONT, i < 12 ? 21 : 25, now - i * 60_000L, true);
        return signIn("jo@example.com", "secret#12");
    }

    private static FeedsManagerFragment feeds(MainActivity main) {
        return (FeedsManagerFragment) page(main);
    }

    private static FeedFragment feed(MainActivity main) throws Exception {
        final FeedFragment feed = (FeedFragment) feeds(main).getCurrentFragmentInstance();
        waitUntil(() -> list(feed).getAdapter() != null);
        return feed;
    }

    private static ListView list(FeedFragment feed) {
        return feed.getView().findViewById(R.id.event_listview);
    }

    private static String text(FeedFragment feed, int id) {
        return ((TextView) feed.getView().findViewById(id)).getText().toString();
    }

    private static void play(final FeedFragment feed) throws Exception {
        feed.getView().findViewById(R.id.play_button).performClick();
        for (int i = 0; i < 150 && !"LIVE".equals(text(feed, R.id.camera_name)); i++) {
            idle(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void pagerHasTheAddPageAndOneSwipeablePagePerCamera() throws Exception {
        MainActivity main = signInWithCameras(false);
        FeedsManagerFragment feeds = feeds(main);
        CustomViewPager pager = feeds.getView().findViewById(R.id.feed_content_frame);
        assertEquals(3, pager.getAdapter().getCount());

        pager.setCurrentItem(2);
        assertTrue(text(feed(main), R.id.camera_name).startsWith("Garden"));
        idle(Duration.ofMillis(100));
        assertTrue(((Toolbar) main.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_setting).isVisible());
        pager.setCurrentItem(0);
        assertEquals("Add a Camera", main.getSupportActionBar().getTitle());

        // With paging off, a horizontal drag is not taken by the pager.
        pager.setCurrentItem(1);
        pager.setPagingEnabled(false);
        long t = SystemClock.uptimeMillis();
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0)));
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100, 0)));
    }

    @Test
    public void liveViewPlaysTheBackendsStreamAndAnOfflineCameraSaysSo() throws Exception {
        MainActivity main = signInWithCameras(false);
        FeedFragment front = feed(main);
        play(front);
        assertEquals("LIVE", text(front, R.id.camera_name));
        assertTrue(main.mCameras.get(0).getStreamURL().startsWith(backend.baseUrl() + "hls/" + FRONT + "/live.m3u8?"));
        assertTrue(backend.camera(FRONT).streaming);

        backend.camera(GARDEN).online = false;
        feeds(main).setCurrentFragmentIndex(2);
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
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, main.getRequestedOrientation());
        idle(Duration.ofMillis(600));
        long t = SystemClock.uptimeMillis();
        pager.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100, 0)));
        assertEquals(View.GONE, main.findViewById(R.id.tool_bar).getVisibility());

        RuntimeEnvironment.setQualifiers("+land");
        front.getView().findViewById(R.id.fullscreen_toggle).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tool_bar).getVisibility());
    }

    @Test
    public void pushToTalkPublishesWhileHeldForAPremiumUser() throws Exception {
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
        waitUntil(() -> text(feed, R.id.two_way_audio_label).equals(main.getString(R.string.twa_ready)));
        long t = SystemClock.uptimeMillis();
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

        list(front).setSelection(10);
        shadowOf(list(front)).populateItems();
        shadowOf(list(front)).getOnScrollListener().onScrollStateChanged(list(front), android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil(() -> list(front).getAdapter().getCount() == 15);

        View row = list(front).getAdapter().getView(0, null, list(front));
        row.findViewById(R.id.subscription_timeline_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SubscriptionPageActivity.class.getName(), next.getComponent().getClassName());
    }
}
