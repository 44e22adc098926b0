package co.lordaren.butterfleye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Test;

/** The account jobs, from the launcher screen. */
public class AccountTest extends AppTest {

    @Test
    public void signUpEndsOnTheOnboardingOfAUserWithNoCamera() throws Exception {
        final Activity welcome = launch(WelcomeActivity.class, new Intent());
        click(welcome, R.id.signup);
        final Activity email = next(welcome);
        type(email, R.id.email, "new.user@example.com");
        click(email, R.id.send_verification_link);
        waitUntil(() -> shadowOf(email).peekNextStartedActivity() != null);

        final Activity code = next(email);
        type(code, R.id.validation_access_token, backend.signupCode("new.user@example.com"));
        click(code, R.id.submit_token);
        waitUntil(() -> shadowOf(code).peekNextStartedActivity() != null);

        final Activity signup = next(code);
        type(signup, R.id.password, "secret#12");
        type(signup, R.id.confirm_password, "secret#12");
        click(signup, R.id.signup);
        waitUntil(() -> shadowOf(signup).peekNextStartedActivity() != null);

        MainActivity main = (MainActivity) next(signup);
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(page instanceof OnboardFragment);
        assertEquals(BFLoginManager.SHA1("secret#12"), backend.user("new.user@example.com").passwordSha1);
    }

    @Test
    public void signInShowsTheUsersCameras() throws Exception {
        backend.addUser("jo@example.com", "secret#12", "Jo", "Smith");
        backend.addCamera("0a:1b:2c:3d:4e:01", "Front door").owner = "jo@example.com";
        backend.addCamera("0a:1b:2c:3d:4e:02", "Garden").owner = "jo@example.com";

        Activity welcome = launch(WelcomeActivity.class, new Intent());
        click(welcome, R.id.signin);
        final Activity login = next(welcome);
        type(login, R.id.email, "jo@example.com");
        type(login, R.id.password, "secret#12");
        click(login, R.id.signin);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

        final MainActivity main = (MainActivity) next(login);
        waitUntil(() -> main.streamManagerServiceBound);
        FeedsManagerFragment feeds = (FeedsManagerFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(1, feeds.getCurrentFragmentIndex());
        assertEquals(2, main.mCameras.size());
        assertEquals("Front door", main.mCameras.get(0).getName());
        assertEquals("Garden", main.mCameras.get(1).getName());
        FeedFragment first = (FeedFragment) feeds.getCurrentFragmentInstance();
        assertTrue(((android.widget.TextView) first.getView().findViewById(R.id.camera_name)).getText().toString().startsWith("Front door"));
    }
}
