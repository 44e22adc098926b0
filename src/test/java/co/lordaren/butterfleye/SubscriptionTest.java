/*
 * Robolectric tests open the plans screens from the profile page and check what they show and what
 * a purchase changes on the backend. Billing goes through the static IabHelper.store. A test that
 * needs a paid purchase replaces it with a Store whose buy returns a Purchase, and the After
 * method puts a new default Store back so no test inherits another's answer. openPlans seeds a
 * user on the given plan, signs in and taps the subscription entry. It then builds whichever
 * activity was started for result and returns it once its loading mask is gone.
 */
package co.lordaren.butterfleye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The plans pages, with the billing stand-in answering unpaid. */
public class SubscriptionTest extends AppTest {

    @After
    public void unpaidAgain() {
        // JUnit runs this after every test, failing ones included, which matters because the
        // static field outlives the test instance.
        IabHelper.store = new IabHelper.Store();
    }

    /** The plans page as the profile opens it for the signed-in user. */
    private Activity openPlans(String plan) throws Exception {
        backend.addUser("jo@example.com", "secret#12", "Jo", "Smith").plan = plan;
        MainActivity main = signIn("jo@example.com", "secret#12");
        // Menu item 3 is the page holding the subscription entry; page(main) is read only after it
        // is selected.
        main.selectMenuItem(3);
        page(main).getView().findViewById(R.id.subscription).performClick();
        // Premium plans must open SubscriptionMaskActivity and others SubscriptionPageActivity;
        // startedForResult is given the expected class, so the wrong screen fails here.
        Intent intent = startedForResult(main, MainActivity.isPremium(plan) ? SubscriptionMaskActivity.class : SubscriptionPageActivity.class);
        // The class is loaded from the intent's component name and narrowed with asSubclass, so
        // one line builds either screen; a non-Activity name throws ClassCastException.
        final Activity plans = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        waitUntil(() -> plans.findViewById(R.id.loading_mask).getVisibility() == View.GONE);
        return plans;
    }

    @Test
    public void plansAreListedAndBuyingEndsUnpaid() throws Exception {
        final Activity plans = openPlans(SubscriptionPageActivity.FREE);
        click(plans, R.id.sub_home_monthly);
        // The mask is checked right after the click, before any purchase reply can hide it again.
        assertEquals(View.VISIBLE, plans.findViewById(R.id.loading_mask).getVisibility());
        waitUntil(() -> plans.findViewById(R.id.loading_mask).getVisibility() == View.GONE);
        // With the default Store the purchase ends unpaid, so the backend plan stays free and the
        // page stays open.
        assertEquals(SubscriptionPageActivity.FREE, backend.user("jo@example.com").plan);
        assertTrue(!plans.isFinishing());
    }

    @Test
    public void aPaidPurchaseIsRecordedWithTheBackend() throws Exception {
        IabHelper.store = new IabHelper.Store() {
            @Override
            Purchase buy(String sku, String itemType, String developerPayload) {
                try {
                    // The purchase JSON names the requested sku and purchaseToken "tok-1", with an
                    // empty signature. The token must be non-empty because the backend refuses an
                    // empty one with 400.
                    return new Purchase(itemType, "{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"tok-1\"}", "");
                } catch (JSONException e) {
                    // A JSONException can only come from a malformed literal here; it is rethrown
                    // as an AssertionError so that the test fails.
                    throw new AssertionError(e);
                }
            }
        };
        final Activity plans = openPlans(SubscriptionPageActivity.FREE);
        click(plans, R.id.sub_business_yearly);
        // The backend's recordPurchase stores both the product and the token, so waiting on the
        // plan covers the whole request.
        waitUntil(() -> SubscriptionPageActivity.BUSINESS_YEARLY.equals(backend.user("jo@example.com").plan));
        assertEquals("tok-1", backend.user("jo@example.com").purchaseToken);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The confirmation dialog is dismissed before the result is read; the result code and
        // product_id must then name the bought plan.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(Activity.RESULT_OK, shadowOf(plans).getResultCode());
        assertEquals(SubscriptionPageActivity.BUSINESS_YEARLY, shadowOf(plans).getResultIntent().getStringExtra("product_id"));
    }

    @Test
    public void planDetailDescribesTheTier() throws Exception {
        Activity plans = openPlans(SubscriptionPageActivity.FREE);
        click(plans, R.id.learn_more_home);
        final Activity detail = Robolectric.buildActivity(SubscriptionDetailActivity.class,
                startedForResult(plans, SubscriptionDetailActivity.class)).setup().get();
        assertEquals(detail.getString(R.string.subscription_home_value), text(detail, R.id.value_textview));
        assertEquals(detail.getString(R.string.subscription_home_side), text(detail, R.id.side_notes_textview));
        // The detail screen's own loading mask must also clear.
        waitUntil(() -> detail.findViewById(R.id.loading_mask).getVisibility() == View.GONE);
    }

    @Test
    public void membershipOverviewShowsThePremiumPlan() throws Exception {
        Activity mask = openPlans(SubscriptionPageActivity.HOME_YEARLY);
        // HOME_YEARLY must show as "Home Secure (Yearly)", with its expiry visible.
        assertEquals("Home Secure (Yearly)", text(mask, R.id.membership));
        assertEquals(View.VISIBLE, mask.findViewById(R.id.expires).getVisibility());
    }

    @Test
    public void restoreFindsNoPurchase() throws Exception {
        Activity plans = openPlans(SubscriptionPageActivity.FREE);
        click(plans, R.id.restore_purchase);
        // The message view is found by android.R.id.message, the id AlertDialog uses for its
        // message text.
        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("You do not have an active subscription"));
    }

    @Test
    public void termsAndStoreLinksOpen() throws Exception {
        Activity plans = openPlans(SubscriptionPageActivity.FREE);
        Intent before = shadowOf(plans).peekNextStartedActivity();
        click(plans, R.id.terms);
        Activity mask = Robolectric.buildActivity(SubscriptionMaskActivity.class, new Intent()).setup().get();
        click(mask, R.id.privacy_terms);
        // Opening the terms from the plans page, and the privacy terms from a mask built with an
        // empty Intent, must leave the next started activity as it was before either click.
        assertSame(before, shadowOf(mask).peekNextStartedActivity());
        assertFalse(plans.isFinishing() || mask.isFinishing());
        click(plans, R.id.sub_terms_conditions);
        Activity terms = next(plans);
        assertTrue(terms instanceof SubscriptionTermsActivity);
        click(plans, R.id.manage_subs);
        Intent store = shadowOf(plans).getNextStartedActivity();
        // manage_subs must open the store page for the app's package through a market: URI.
        assertEquals("market://details?id=co.lordaren.butterfleye", store.getDataString());
    }
}
