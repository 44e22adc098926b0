package co.lordaren.butterfleye;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.Callable;

import backend.Backend;

/**
 * Runs the app's screens as the app joins them, against the replacement backend on the port the
 * app's own URL names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend().start(5000);
        Host.bindServices(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
        // The local broadcast manager is a process-wide singleton; each test is a new process.
        java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** The screen the given one started, created and shown as Android would. */
    protected static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started from " + from.getClass().getSimpleName(), intent);
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in from the launcher screen as a user would, and returns the home screen once its services are bound. */
    protected static MainActivity signIn(String email, String password) throws Exception {
        Activity welcome = launch(WelcomeActivity.class, new Intent());
        click(welcome, R.id.signin);
        final Activity login = next(welcome);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        click(login, R.id.signin);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        final MainActivity main = (MainActivity) next(login);
        waitUntil(() -> main.streamManagerServiceBound && !main.mSubscription.isEmpty());
        return main;
    }

    /** The latest screen started for a result that is of this class, skipping earlier starts. */
    protected static Intent startedForResult(Activity from, Class<? extends Activity> type) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        while ((started = shadowOf(from).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null && started.intent.getComponent().getClassName().equals(type.getName())) {
                return started.intent;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " was started");
    }

    /** Waits until a screen of this class is started for a result, and returns its intent. */
    protected static Intent awaitStartedForResult(final Activity from, final Class<? extends Activity> type) throws Exception {
        final Intent[] found = new Intent[1];
        waitUntil(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult started;
            while (found[0] == null && (started = shadowOf(from).getNextStartedActivityForResult()) != null) {
                if (started.intent.getComponent() != null && started.intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = started.intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static android.support.v4.app.Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Lets the main thread run, with time passing, until the condition holds (10 s at most). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    protected static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
