/*
 * Drives sign-in, sign-up, password reset, profile, drawer and onboarding screens as a user would,
 * against the backend field inherited from AppTest. Each test first seeds that backend with users,
 * cameras or plans. It then reads both the screens and the backend's stored records. Each started
 * screen is picked up with next. Replies that arrive later are awaited with waitUntil or idle
 * before anything is asserted. Several tests write or check the butterfleye_user_info preferences
 * to cover automatic sign-in and sign-out.
 */
package co.lordaren.butterfleye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.synnapps.carouselview.CarouselView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The account jobs, from the launcher screen. */
public class AccountTest extends AppTest {

    /**
     * The preferences file where the app keeps the e-mail, password and user_logged_out flag;
     * tests write it to imitate an earlier session.
     */
    private static SharedPreferences userInfo() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("butterfleye_user_info", Context.MODE_PRIVATE);
    }

    @Test
    public void welcomeShowsTheChoicesOrSignsInByItself() throws Exception {
        Activity welcome = launch(WelcomeActivity.class, new Intent());
        assertEquals("Sign in", text(welcome, R.id.signin));
        assertEquals("Sign up", text(welcome, R.id.signup));
        assertEquals("Purchase", text(welcome, R.id.purchase));
        // With no saved session, Purchase starts nothing and the welcome screen stays open.
        click(welcome, R.id.purchase);
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertFalse(welcome.isFinishing());

        backend.addUser("jo@example.com", "secret#12", "Jo", "Smith");
        // commit writes at once, so the next launch already sees the credentials and a false
        // logged-out flag.
        userInfo().edit().putString("email", "jo@example.com").putString("password", "secret#12")
                .putBoolean("user_logged_out", false).commit();
        Activity again = launch(WelcomeActivity.class, new Intent());
        // With those credentials stored, welcome opens the login screen without any click.
        final Activity login = next(again);
        assertTrue(login instanceof LoginActivity);
        // Lets 600 ms pass before polling for the main screen.
        idle(Duration.ofMillis(600));
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(next(login) instanceof MainActivity);
    }

    @Test
    public void signInShowsTheUsersCamerasAndAWrongPasswordStays() throws Exception {
        backend.addUser("jo@example.com", "secret#12", "Jo", "Smith");
        // addCamera returns the camera's record, so its owner can be set in the same statement;
        // both cameras belong to Jo.
        backend.addCamera("0a:1b:2c:3d:4e:01", "Front door").owner = "jo@example.com";
        backend.addCamera("0a:1b:2c:3d:4e:02", "Garden").owner = "jo@example.com";

        Activity welcome = launch(WelcomeActivity.class, new Intent());
        click(welcome, R.id.signin);
        final Activity login = next(welcome);
        type(login, R.id.email, "jo@example.com");
        type(login, R.id.password, "wrong#123");
        click(login, R.id.signin);
        // A wrong password shows the error view and starts no activity, so the user stays on the
        // login screen.
        waitUntil(() -> login.findViewById(R.id.login_error).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(login).getNextStartedActivity());

        MainActivity main = signIn("jo@example.com", "secret#12");
        FeedsManagerFragment feeds = (FeedsManagerFragment) page(main);
        // The pager is expected at index 1 even though its current fragment shows the first
        // camera, Front door.
        assertEquals(1, feeds.getCurrentFragmentIndex());
        assertEquals(2, main.mCameras.size());
        // Cameras keep the order in which the backend returns them: Garden, added second, sits at
        // index 1.
        assertEquals("Garden", main.mCameras.get(1).getName());
        FeedFragment first = (FeedFragment) feeds.getCurrentFragmentInstance();
        assertTrue(((android.widget.TextView) first.getView().findViewById(R.id.camera_name)).getText().toString().startsWith("Front door"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aCameraWithoutItsStatusOrSomeStatusFieldsIsStillListed() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        // parseResponseToCameras is private, so it is called by reflection on the login screen's
        // own manager.
        java.lang.reflect.Method parse = BFLoginManager.class.getDeclaredMethod("parseResponseToCameras", org.json.JSONArray.class);
        parse.setAccessible(true);
        // org.json accepts the unquoted keys and single quotes. Porch has no status at all, and
        // Garden's status holds only two fields, yet both cameras must come back.
        java.util.List<BFCamera> cameras = (java.util.List<BFCamera>) parse.invoke(login.mBFLoginManager, new org.json.JSONArray(
                "[{id:'a',name:'Porch',fw_version:'100'},"
                + "{id:'b',name:'Garden',fw_version:'100',status:{is_online:true,battery_level:80}}]"));
        assertEquals(2, cameras.size());
        assertTrue(cameras.get(1).isOnline());
        assertEquals(80f, cameras.get(1).getBatteryLevel(), 0f);
        // No privacy field was sent, so the expected true shows the default a missing field takes.
        assertTrue(cameras.get(1).getPrivacy());
    }

    @Test
    public void signUpWithTheEmailedCodeEndsOnTheOnboarding() throws Exception {
        // The taken address must exist before the form is sent, so the refusal warning can be
        // checked first.
        backend.addUser("taken@example.com", "secret#12", "", "");
        final Activity welcome = launch(WelcomeActivity.class, new Intent());
        click(welcome, R.id.signup);
        final Activity email = next(welcome);
        type(email, R.id.email, "taken@example.com");
        click(email, R.id.send_verification_link);
        waitUntil(() -> email.findViewById(R.id.warning).getVisibility() == View.VISIBLE);
        assertTrue(text(email, R.id.warning).startsWith("Email already exists"));

        type(email, R.id.email, "new.user@example.com");
        click(email, R.id.send_verification_link);
        waitUntil(() -> shadowOf(email).peekNextStartedActivity() != null);

        final Activity code = next(email);
        type(code, R.id.validation_access_token, "12345");
        click(code, R.id.submit_token);
        // The bad code is checked without waiting, so the warning must already be set when the
        // click returns.
        assertTrue(text(code, R.id.warning).startsWith("Invalid token"));
        // signupCode reads back the code the backend issued for this address.
        type(code, R.id.validation_access_token, backend.signupCode("new.user@example.com"));
        click(code, R.id.submit_token);
        waitUntil(() -> shadowOf(code).peekNextStartedActivity() != null);

        final Activity signup = next(code);
        type(signup, R.id.password, "secret#12");
        type(signup, R.id.confirm_password, "secret#12");
        click(signup, R.id.signup);
        waitUntil(() -> shadowOf(signup).peekNextStartedActivity() != null);

        MainActivity main = (MainActivity) next(signup);
        assertTrue(page(main) instanceof OnboardFragment);
        // The backend stores the app's SHA1 digest of the password, so the digest of the typed
        // password must match it.
        assertEquals(BFLoginManager.SHA1("secret#12"), backend.user("new.user@example.com").passwordSha1);
    }

    @Test
    public void resetPasswordWithTheEmailedCodeSignsIn() throws Exception {
        backend.addUser("jo@example.com", "old#secret", "Jo", "Smith");
        final Activity reset = launch(ResetPasswordActivity.class, new Intent());
        type(reset, R.id.email, "jo@example.com");
        click(reset, R.id.reset_password);
        // The request form is hidden once the code has been sent, which marks the start of the
        // second step.
        waitUntil(() -> reset.findViewById(R.id.send_reset_email).getVisibility() == View.GONE);

        type(reset, R.id.reset_token, backend.resetCode("jo@example.com"));
        type(reset, R.id.password, "new#secret");
        type(reset, R.id.password_confirm, "new#secret");
        click(reset, R.id.reset_password_with_token);
        waitUntil(() -> shadowOf(reset).peekNextStartedActivity() != null);
        assertTrue(next(reset) instanceof MainActivity);
        assertEquals(BFLoginManager.SHA1("new#secret"), backend.user("jo@example.com").passwordSha1);
    }

    @Test
    public void profileChangesEmailNameAndPassword() throws Exception {
        backend.addUser("jo@example.com", "secret#12", "Jo", "Smith");
        MainActivity main = signIn("jo@example.com", "secret#12");
        // Menu index 3 opens the profile page.
        main.selectMenuItem(3);
        ProfileFragment profile = (ProfileFragment) page(main);

        profile.getView().findViewById(R.id.email).performClick();
        final Activity email = next(main);
        type(email, R.id.new_email, "joanna@example.com");
        type(email, R.id.confirm_email, "joanna@example.com");
        // The confirm action is fired straight through onOptionsItemSelected with a RoboMenuItem
        // instead of a tap on the toolbar.
        email.onOptionsItemSelected(new RoboMenuItem(R.id.confirm));
        waitUntil(email::isFinishing);
        // Robolectric does not pass a finished activity's result back by itself, so it is
        // delivered to main here; the profile field is checked only after that delivery.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("joanna@example.com", ((android.widget.TextView) profile.getView().findViewById(R.id.email)).getText().toString());

        profile.getView().findViewById(R.id.username).performClick();
        final Activity name = next(main);
        type(name, R.id.first_name, "Joanna");
        type(name, R.id.last_name, "Smyth");
        name.onOptionsItemSelected(new RoboMenuItem(R.id.confirm));
        waitUntil(name::isFinishing);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("Joanna Smyth", ((android.widget.TextView) profile.getView().findViewById(R.id.username)).getText().toString());

        profile.getView().findViewById(R.id.change_password).performClick();
        final Activity password = next(main);
        type(password, R.id.old_pasword, "secret#12");
        // nosymbol1 contains no symbol, and the warning is expected at once, without waiting; the
        // next attempt adds a symbol.
        type(password, R.id.password, "nosymbol1");
        type(password, R.id.password_confirm, "nosymbol1");
        password.onOptionsItemSelected(new RoboMenuItem(R.id.confirm));
        assertEquals(View.VISIBLE, password.findViewById(R.id.warning).getVisibility());
        type(password, R.id.password, "better#pw1");
        type(password, R.id.password_confirm, "better#pw1");
        password.onOptionsItemSelected(new RoboMenuItem(R.id.confirm));
        waitUntil(password::isFinishing);

        // The user is looked up under the new e-mail, so this checks that both the address and the
        // name change reached the backend.
        assertEquals("Smyth", backend.user("joanna@example.com").lastName);
        // Started again, the app signs in by itself with the e-mail and password it stored.
        final Activity login = next(launch(WelcomeActivity.class, new Intent()));
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(next(login) instanceof MainActivity);
    }

    @Test
    public void profileShowsTheAccountAndSignsOut() throws Exception {
        // addUser returns the record; a storagePercent of 85 is the value the profile's storage
        // alert is expected to show.
        backend.addUser("jo@example.com", "secret#12", "Jo", "Smith").storagePercent = 85;
        final MainActivity main = signIn("jo@example.com", "secret#12");
        // The account details arrive after sign-in, so both values are awaited before the profile
        // page is opened.
        waitUntil(() -> main.mStorageSpace == 85 && "Smith".equals(main.mLastName));
        main.selectMenuItem(3);
        View profile = page(main).getView();
        assertEquals("jo@example.com", ((android.widget.TextView) profile.findViewById(R.id.email)).getText().toString());
        assertEquals("Jo Smith", ((android.widget.TextView) profile.findViewById(R.id.username)).getText().toString());
        assertEquals("App Version 1.0", ((android.widget.TextView) profile.findViewById(R.id.version)).getText().toString());
        assertEquals("7-Day Storage", ((android.widget.TextView) profile.findViewById(R.id.subscription)).getText().toString());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.storage_alert_view).getVisibility());
        assertEquals("85%", ((android.widget.TextView) profile.findViewById(R.id.storage_percent)).getText().toString());

        profile.findViewById(R.id.signout).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(main::isFinishing);
        assertTrue(next(main) instanceof WelcomeActivity);
        // Signing out sets the logged-out flag, and the next welcome launch then signs in by
        // itself no more.
        assertTrue(userInfo().getBoolean("user_logged_out", false));
        Activity restart = launch(WelcomeActivity.class, new Intent());
        assertNull(shadowOf(restart).getNextStartedActivity());
    }

    @Test
    public void faqShowsInTheDrawerAndInItsOwnScreen() throws Exception {
        backend.addUser("jo@example.com", "secret#12", "Jo", "Smith");
        MainActivity main = signIn("jo@example.com", "secret#12");
        main.selectMenuItem(4);
        WebView drawerPage = page(main).getView().findViewById(R.id.faq_webview);
        // The drawer page and the standalone FAQ screen must load the same FAQ_URL.
        assertEquals(FAQFragment.FAQ_URL, shadowOf(drawerPage).getLastLoadedUrl());
        assertEquals("FAQ", main.getSupportActionBar().getTitle());

        Activity faq = launch(FAQActivity.class, new Intent());
        assertEquals(FAQFragment.FAQ_URL, shadowOf((WebView) faq.findViewById(R.id.faq_webview)).getLastLoadedUrl());
    }

    @Test
    public void drawerOpensEachPageAndFacesOnlyForPremium() throws Exception {
        backend.addUser("jo@example.com", "secret#12", "Jo", "Smith");
        MainActivity main = signIn("jo@example.com", "secret#12");
        ListView drawer = main.findViewById(R.id.left_drawer);
        // The header's row, reused for another item, shows that item's name.
        View reused = drawer.getAdapter().getView(1, drawer.getAdapter().getView(0, null, drawer), drawer);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.text_content_view).getVisibility());
        // Row 2 is built before isEnabled is read. Without a premium plan the faces row is
        // disabled, and menu index 2 shows the onboarding page instead.
        drawer.getAdapter().getView(2, null, drawer);
        assertFalse(drawer.getAdapter().isEnabled(2));
        main.selectMenuItem(2);
        assertTrue(page(main) instanceof OnboardFragment);
        // Item 3 is clicked through the ListView, which exercises the list's click handling as
        // well as selectMenuItem.
        shadowOf(drawer).performItemClick(3);
        assertTrue(page(main) instanceof ProfileFragment);
        // Lets 100 ms pass so the profile's toolbar menu is in place before its take-photo item is
        // read.
        idle(Duration.ofMillis(100));
        assertTrue(((android.support.v7.widget.Toolbar) main.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.take_profile_photo).isVisible());
        main.selectMenuItem(1);
        assertTrue(page(main) instanceof OnboardFragment);

        // With the stored plan set to HOME_MONTHLY, a fresh sign-in gives a premium session, in
        // which row 2 is enabled and opens face recognition.
        backend.user("jo@example.com").plan = SubscriptionPageActivity.HOME_MONTHLY;
        MainActivity premium = signIn("jo@example.com", "secret#12");
        ListView premiumDrawer = premium.findViewById(R.id.left_drawer);
        premiumDrawer.getAdapter().getView(2, null, premiumDrawer);
        assertTrue(premiumDrawer.getAdapter().isEnabled(2));
        premium.selectMenuItem(2);
        assertTrue(page(premium) instanceof FacialRecognitionFragment);
    }

    @Test
    public void onboardingShowsFiveIntroPagesThenAddCamera() throws Exception {
        backend.addUser("jo@example.com", "secret#12", "Jo", "Smith");
        MainActivity main = signIn("jo@example.com", "secret#12");
        final OnboardFragment onboard = (OnboardFragment) page(main);
        waitUntil(() -> onboard.getView().findViewById(R.id.loading_mask).getVisibility() == View.GONE);
        CarouselView carousel = onboard.getView().findViewById(R.id.carouselView);
        // Asking for page 5 while only five intro pages exist leaves the carousel on index 4, the
        // last page, which shows the start-pairing frame.
        carousel.setCurrentItem(5);
        assertEquals(4, carousel.getCurrentItem());
        assertEquals(View.VISIBLE, onboard.getView().findViewById(R.id.start_pairing_frame).getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        onboard.getView().findViewById(R.id.start_pairing).performClick();
        // Index 5 is now reachable where it was clamped to 4 before, so starting pairing added the
        // add-camera page.
        assertEquals(5, carousel.getCurrentItem());
        // The add-camera page scans with its Wi-Fi bars shown, and stays.
        waitUntil(() -> onboard.getView().findViewById(R.id.pair_camera_instruction) != null
                && onboard.getView().findViewById(R.id.pair_camera_instruction).isShown());
        // After eight seconds of scanning the page has not moved on and its instruction is still
        // shown.
        idle(Duration.ofSeconds(8));
        assertEquals(5, carousel.getCurrentItem());
        assertTrue(onboard.getView().findViewById(R.id.pair_camera_instruction).isShown());

        // Leaving the page ends its repeating animation.
        main.selectMenuItem(3);
        // mTimer is private, so it is read by reflection; null after the page is left shows the
        // fragment no longer holds its timer.
        java.lang.reflect.Field timer = OnboardFragment.class.getDeclaredField("mTimer");
        timer.setAccessible(true);
        assertNull(timer.get(onboard));
    }
}
