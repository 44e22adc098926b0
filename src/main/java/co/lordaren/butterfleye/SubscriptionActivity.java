/*
 * Shows storage subscription plans, runs Google Play in-app billing for them, and reports a
 * finished purchase to the app's server. onCreate reads the login token and current product id
 * from the launching intent. A user whose product id maps to any tier other than "12-Hour Storage"
 * only gets the terms link, and setup stops there. For everyone else it sets up an IabHelper,
 * queries inventory for six SKUs and hides the loading mask once every detail arrives; the
 * purchase buttons call makePurchase, whose listener hands the purchase to syncPurchase for a
 * Volley POST. The isProcessing flag blocks back and up navigation during purchase and sync, and
 * mResult carries the confirmed product id back as the activity result.
 */
package co.lordaren.butterfleye;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionActivity extends AppCompatActivity {
    /**
     * SKUs queried from Play and checked for complete details; built only on the 12-Hour path, so
     * it stays null when onCreate returns early.
     */
    private List<String> mSkuList;
    /**
     * Login token from the intent extras; stays "" when absent, and makePurchase treats "" as no
     * login and refuses to start a purchase.
     */
    private String mToken = "";
    private RequestQueue mQueue;
    /**
     * Product id of the user's current plan; "" when absent, which getSKUName maps to the default
     * "12-Hour Storage" tier.
     */
    private String mUserSubscription = "";

    /**
     * Product ids grouped in pairs; getSKUName gives each pair one storage label. The last two
     * pairs are named by getSKUName, but only the first three pairs go into mSkuList and get
     * buttons.
     */
    public static final String ONE_YEAR_MONTHLY = "btfu_01y_m_01";
    public static final String ONE_YEAR_YEARLY = "btfu_01y_y_01";
    public static final String ONE_MONTH_MONTHLY = "btfu_01m_m_01";
    public static final String ONE_MONTH_YEARLY = "btfu_01m_y_01";
    public static final String ONE_WEEK_MONTHLY = "btfu_01w_m_01";
    public static final String ONE_WEEK_YEARLY = "btfu_01w_y_01";
    public static final String TWO_DAY_MONTHLY = "btfy_02d_m_01";
    public static final String TWO_DAY_YEARLY = "btfy_02d_y_01";

    /**
     * Owned SKUs from the inventory; stays null until a query returns every detail in mSkuList,
     * and makePurchase reads null as a failed billing connection.
     */
    private List<String> mOwnedSkuList;
    private IabHelper mHelper;
    private IabHelper.QueryInventoryFinishedListener mOnQueryInventoryListener;
    private IabHelper.OnIabPurchaseFinishedListener mOnPurchasedListener;

    /**
     * Lets anonymous listeners reach the activity, since "this" inside them is the listener.
     */
    private SubscriptionActivity self = this;
    private RelativeLayout mLoadingMask;
    private TextView mLoadingText;
    /**
     * Base URL loaded in onCreate; syncPurchase appends the endpoint name directly, so any
     * separator must already be part of this value.
     */
    private String ApiBaseUrl = "";
    /**
     * Set while a purchase flow or server sync is running; onBackPressed and onOptionsItemSelected
     * ignore navigation while it is true, and both Volley callbacks clear it.
     */
    private boolean isProcessing = false;
    /**
     * Result intent filled with "product_id" and passed to setResult with RESULT_OK once the
     * server answers the sync.
     */
    private Intent mResult = new Intent();
    /**
     * Last inventory from a successful query, kept even if some SKU details were missing;
     * restorePurchase does nothing while it is null.
     */
    private Inventory mInventory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        // Setup actionbar
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        // Queue for all network request in this activity
        mQueue = Volley.newRequestQueue(this);

        // Get main domain
        ApiBaseUrl = getSharedPreferences("app_url", Context.MODE_PRIVATE).getString("app_url", getString(R.string.api_base_url));

        // gets the token and current subscription if any
        Bundle bundle = getIntent().getExtras();
        // Without extras both token and subscription keep their "" defaults, so the user is
        // treated as 12-Hour and any purchase attempt is refused for lack of a token.
        if (bundle != null) {
            mToken = bundle.getString("token", "");
            mUserSubscription = bundle.getString("product_id", "");
        }

        // When current subscription is not "12-Hour Storage", user cannot modify any subscription programmatically
        if (!getSKUName(mUserSubscription).equals("12-Hour Storage")) {
            // Directly show Terms of Service for other tiers
            TextView termsButton = findViewById(R.id.terms2);

            // Only the second terms button is wired on this path; billing is never set up, so
            // mHelper, mSkuList and the loading views stay null.
            termsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/pages/terms-of-service"));
                    // startActivity throws ActivityNotFoundException when no app can handle the
                    // intent; the resolveActivity check turns that case into a tap that does
                    // nothing.
                    if (webIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                        startActivity(webIntent);
                    }
                }
            });

            return;
        }

        // Hide the subscribed section for 12-Hour Storage users
        LinearLayout subLayout = findViewById(R.id.subscribed);
        // The subscribed section is hidden so users on the default tier see the plan buttons
        // instead.
        subLayout.setVisibility(View.GONE);

        // Local list containing all the SKUs we uploaded in google play console
        mSkuList = new ArrayList<String>();
        // Six SKUs in all, which the inventory query requests and the completeness check below
        // requires.
        mSkuList.add(ONE_YEAR_MONTHLY);
        mSkuList.add(ONE_YEAR_YEARLY);
        mSkuList.add(ONE_MONTH_MONTHLY);
        mSkuList.add(ONE_MONTH_YEARLY);
        mSkuList.add(ONE_WEEK_MONTHLY);
        mSkuList.add(ONE_WEEK_YEARLY);

        // Initialize loading mask

        mLoadingMask = findViewById(R.id.loading_mask);
        mLoadingText = findViewById(R.id.loading_text);
        mLoadingText.setText("Loading...");

        // Query inventory listener. Wait until all SKUs are retrieved and then hide the loading mask
        mOnQueryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // A failed query is only ignored: the mask stays up and mOwnedSkuList stays null,
                // so later purchase taps show the connection error.
                if (result.isSuccess()) {
                    Log.v("SubscriptionActivity", "inventory queried: " + inventory.mSkuMap.toString());

                    // Stored before the completeness check so restorePurchase can use the
                    // purchases even when some SKU details are missing.
                    mInventory = inventory;

                    for (Purchase purchase : inventory.getAllPurchases()) {
                        String skuId = purchase.getSku();
                        String purchaseToken = purchase.getToken();

                        Log.v("SubscriptionActivity",
                                "Purchases=" + skuId + " {\n" +
                                        "\torderId=" + purchase.getOrderId() + "\n" +
                                        "\tpurchaseToken=" + purchaseToken + "\n" +
                                        "\toriginalJSON=" + purchase.getOriginalJson() + "\n" +
                                        "}");
                    }

                    // All-or-nothing check that stops at the first missing detail. If five of the
                    // six SKUs come back, the flag is false, the error dialog opens, and the
                    // activity finishes when it closes.
                    boolean isAllSkuReceived = true;
                    for (String sku : mSkuList) {
                        SkuDetails skuDetails = inventory.getSkuDetails(sku);
                        if (skuDetails == null) {
                            isAllSkuReceived = false;
                            break;
                        }
                    }

                    // If all SKUs have been retrieved, hide the loading mask
                    if (isAllSkuReceived) {
                        mLoadingMask.setVisibility(View.GONE);
                        // The only place mOwnedSkuList is set, so makePurchase can go past its
                        // first check only after a complete query.
                        mOwnedSkuList = inventory.getAllOwnedSkus();
                        for (String sku : mOwnedSkuList) {
                            Log.v("SubscriptionActivity", "Owned sku: " + sku);
                        }
                    } else {
                        // Let the user know we failed to retrieve SKUs
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(self);

                        // The button passes a null listener and just closes the dialog; the
                        // dismiss listener finishes the activity however the dialog is closed,
                        // including back or a tap outside.
                        alertDialog.setMessage("Cannot retrieve subscriptions. Please check your connection and ensure the app is up-to-date")
                                .setPositiveButton("Dismiss", null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        dialog.dismiss();
                                        self.finish();
                                    }
                                }).show();
                    }
                }
            }
        };

        // On Purchased listener. Contact the server after purchase is done.
        mOnPurchasedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                // A failed purchase is only logged; the mask and isProcessing set by makePurchase
                // are left as they are.
                if (result.isSuccess()) {
                    Log.v("SubscriptionActivity", "Purchase of " + purchase.getSku() + " succeeded");

                    // Get Json
                    String json = purchase.getOriginalJson();
                    // The mask is still visible from makePurchase, so only its text changes while
                    // the server validates.
                    mLoadingText.setText("Validating...");
                    Log.v("SubscriptionActivity", "JSON returned:\n" + json);

                    syncPurchase(purchase);
                } else {
                    Log.e("SubscriptionActivity", "Purchase failed");
                }
            }
        };

        // Initialize helper
        mHelper = new IabHelper(self, BFLoginManager.getKey(this));
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.e("SubscriptionActivity", "Problem setting up In-app billing: " + result);

                    // Let the user know we failed to set up in-app billing and error out
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(self);
                    alertDialog.setMessage("Error connecting to Google Play Service. Please check your connection and make sure your Google Play account is signed in.")
                            .setPositiveButton("Dismiss", null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dialog.dismiss();
                                    self.finish();
                                }
                            }).show();
                    return;
                }
                try {
                    // Requests details for mSkuList and delivers them to
                    // mOnQueryInventoryListener. If another async operation is running, the
                    // exception is only printed, the mask stays and no inventory arrives.
                    mHelper.queryInventoryAsync(true, null, mSkuList, mOnQueryInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        });

        TextView oneYearMonthlyBtn = findViewById(R.id.sub_oneyear_monthly);
        TextView oneYearYearlyBtn = findViewById(R.id.sub_oneyear_yearly);
        TextView oneWeekMonthlyBtn = findViewById(R.id.sub_oneweek_monthly);
        TextView oneWeekYearlyBtn = findViewById(R.id.sub_oneweek_yearly);
        TextView oneMonthMonthlyBtn = findViewById(R.id.sub_onemonth_monthly);
        TextView oneMonthYearlyBtn = findViewById(R.id.sub_onemonth_yearly);

        // Attach listeners to buttons
        oneYearMonthlyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makePurchase(ONE_YEAR_MONTHLY);
            }
        });
        oneYearYearlyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makePurchase(ONE_YEAR_YEARLY);
            }
        });
        oneMonthMonthlyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makePurchase(ONE_MONTH_MONTHLY);
            }
        });
        oneMonthYearlyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makePurchase(ONE_MONTH_YEARLY);
            }
        });
        oneWeekMonthlyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makePurchase(ONE_WEEK_MONTHLY);
            }
        });
        oneWeekYearlyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makePurchase(ONE_WEEK_YEARLY);
            }
        });

        // Get ready to open website to Terms of service
        TextView termsButton = findViewById(R.id.terms);

        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/pages/terms-of-service"));
                if (webIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                    startActivity(webIntent);
                }
            }
        });

        // Restore purchases
        TextView restoreButton = findViewById(R.id.restore_purchase);

        // Restore reuses the cached inventory from the query above; it does not query Play again.
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restorePurchase();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mHelper is null on the early-return path of onCreate, so dispose runs only when billing
        // was set up.
        if (mHelper != null) {
            try {
                mHelper.dispose();
                mHelper = null;
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        // Cancels pending sync requests by the tag set in syncPurchase, so Volley does not deliver
        // their callbacks to a destroyed activity.
        mQueue.cancelAll("SUB");
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // The helper gets the first chance at results from the purchase flow started with request
        // code 1001; results it does not claim go to the default handling.
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Return here is intentional, pass result to the object only
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)  {
        // While processing, every menu item, including the up arrow, is consumed with true and the
        // activity stays open; otherwise any item finishes it.
        if (isProcessing) {
            return true;
        }
        finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isProcessing) {
            return;
        }

        super.onBackPressed();
    }

    // Start purchase of the SKU
    private void makePurchase(String sku) {
        // Checks run in order: billing inventory ready, user still on the default tier, no SKU
        // owned on this Play account, token present. Each failure shows a dialog that finishes the
        // activity when dismissed.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Still null if the inventory query failed, is still running, or returned incomplete
        // details.
        if (mOwnedSkuList == null) {
            alertDialog.setMessage("Error connecting to Google Play Service.")
                    .setPositiveButton("Dismiss", null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialog.dismiss();
                            self.finish();
                        }
                    }).show();

            return;
        }

        // Repeats onCreate's tier check; a user on any listed paid SKU must manage the plan in the
        // store.
        if (!getSKUName(mUserSubscription).equals("12-Hour Storage")) {
            alertDialog.setMessage("You are currently subscribed to a premium plan. Please manage the plan from the Google Play or App Store account that originally initiated the subscription.")
                    .setPositiveButton("Dismiss", null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialog.dismiss();
                            self.finish();
                        }
                    }).show();
            return;
        }

        // Any owned SKU blocks the purchase, whichever plan it is, because the Play account
        // already holds a subscription.
        if (mOwnedSkuList.size() > 0) {
            // If we already own some other subscription, then inform user and do not start subscription
            alertDialog.setMessage("Your current Google Play account has an active premium plan associated with another Examplecam account.")
                    .setPositiveButton("Dismiss", null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialog.dismiss();
                            self.finish();
                        }
                    }).show();
            return;
        }

        if (mToken.equals("")) {
            // If we do not have a valid token, then alert user we cannot start purchase
            alertDialog.setMessage("Failed to get current account login. Please try to logout and log back in.")
                    .setPositiveButton("Dismiss", null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialog.dismiss();
                            self.finish();
                        }
                    }).show();
            return;
        }

        try {
            // The SKU is passed both as the product and as the last argument. The mask and flag
            // are set only after the launch call returns; if it throws, neither changes and the
            // tap has no visible effect.
            mHelper.launchSubscriptionPurchaseFlow(this, sku, 1001, mOnPurchasedListener, sku);
            mLoadingMask.setVisibility(View.VISIBLE);
            isProcessing = true;
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    // When purchase is done, send request to the server so we can verify
    private void syncPurchase(Purchase purchase) {
        // Set here as well so the restore path, which skips makePurchase, also blocks navigation
        // during the sync.
        isProcessing = true;
        String url = ApiBaseUrl + "InAppAndroidSubscription";
        JSONObject jsonBody = new JSONObject();

        // If put throws, the exception is only printed and the request still goes out with
        // whichever fields were added before it.
        try {
            jsonBody.put("token", mToken);
            jsonBody.put("purchase_token", purchase.getToken());
            jsonBody.put("product_id", purchase.getSku());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On success the mask is hidden and the flag cleared before the dialog opens. If the
        // response lacks "product_id", skuId stays "" and the message names "12-Hour Storage"
        // through getSKUName's default. The activity stays open, and the result is returned when
        // the user leaves.
        JsonObjectRequestEmptyResponse request = new JsonObjectRequestEmptyResponse(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (self != null) {
                    mLoadingMask.setVisibility(View.GONE);
                    isProcessing = false;
                    Log.v("SubscriptionActivity", "Validate response: " + response.toString());
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(self);
                    String skuId = "";

                    try {
                        skuId = response.getString("product_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String message = "Thank you for subscribing to " + getSKUName(skuId) + " plan! You can manage your subscription in the Google Play account settings.";

                    alertDialog.setMessage(message)
                            .setPositiveButton("Dismiss", null)
                            .show();
                    mResult.putExtra("product_id", skuId);
                    setResult(RESULT_OK, mResult);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (self != null) {
                    mLoadingMask.setVisibility(View.GONE);
                    isProcessing = false;
                }
            }
        });
        // This tag is what onDestroy cancels, tying pending syncs to the activity's lifetime.
        request.setTag("SUB");
        mQueue.add(request);
    }

    // Process restore purchase request
    // This will re-send the current cached Google-Play purchase history if any
    private void restorePurchase() {
        Log.v("SubscriptionActivity", "Attempting to restore purchase.");

        // Null until the first successful inventory query, so a tap before then does nothing and
        // shows nothing.
        if (mInventory == null) {
            return;
        }

        List<Purchase> allPurchases = mInventory.getAllPurchases();

        // A null list skips everything. With no purchases a dialog opens; with exactly one, that
        // purchase is synced; with two or more, the method returns without showing anything.
        if (allPurchases != null && allPurchases.size() <= 1) {
            if (allPurchases.isEmpty()) {
                // Let user knows we cannot find any purchase matching this account and get out
                new AlertDialog.Builder(this)
                        .setMessage("You do not have an active subscription associated with current Google Play account. If you initiated a premium plan from another Google Play account, please switch to that account, and then try to restore purchase again. If you initiated the premium plan on an IOS device, please manage the subscription from the Examplecam IOS app.")
                        .setPositiveButton("Dismiss", null)
                        .show();
                return;
            }

            // Shows the mask for the sync; syncPurchase itself sets isProcessing.
            mLoadingMask.setVisibility(View.VISIBLE);

            Purchase lastPurchase = allPurchases.get(0);

            // Sync with server
            syncPurchase(lastPurchase);
        }
    }

    /**
     * Maps a product id to its display label through a String switch, so skuId must be non-null or
     * the switch throws NullPointerException. Each monthly and yearly pair shares one label, for
     * example ONE_WEEK_YEARLY gives "7-Day Storage", and any unlisted id, "" included, falls to
     * "12-Hour Storage".
     */
    public static String getSKUName(String skuId) {
        String skuName;

        switch (skuId) {
            case ONE_YEAR_MONTHLY:
            case ONE_YEAR_YEARLY:
                skuName = "1-Year Storage";
                break;
            case ONE_MONTH_MONTHLY:
            case ONE_MONTH_YEARLY:
                skuName = "30-Day Storage";
                break;
            case ONE_WEEK_MONTHLY:
            case ONE_WEEK_YEARLY:
                skuName = "7-Day Storage";
                break;
            case TWO_DAY_MONTHLY:
            case TWO_DAY_YEARLY:
                skuName = "2-Day Storage";
                break;
            default:
                skuName = "12-Hour Storage";
        }

        return skuName;
    }
}
