/*
 * Shows the purchase screen for one subscription family, chosen by the "subscription" extra. It
 * runs an in-app billing purchase of one of that family's SKUs and reports the purchase to the
 * backend. onCreate fills the texts and mSkuList from the extra, then starts billing setup. A
 * successful setup queries inventory for mSkuList, and a valid inventory hides the loading mask
 * and fills mOwnedSkuList, which makePurchase requires. A finished purchase goes to syncPurchase,
 * which posts it with Volley and hands the confirmed product id back through setResult, while
 * isProcessing blocks back and up navigation.
 */
package co.lordaren.butterfleye;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionDetailActivity extends AppCompatActivity {
    private static final String TAG = "SubscriptionActivity";

    private RequestQueue mQueue;
    /**
     * Login token from the extras; it stays empty when the extra is absent, and makePurchase then
     * refuses to start a purchase.
     */
    private String mToken = "";
    /**
     * The user's current product id, checked with MainActivity.isPremium to choose between the two
     * purchase-flow calls in makePurchase.
     */
    private String mUserSubscription = "";
    /**
     * Selects the texts and SKUs in onCreate; it stays null when the intent has no extras, and the
     * switch is then skipped.
     */
    private String mSubscription;
    /**
     * SKUs queried from billing and checked for details; it stays empty for the storage cases and
     * for unmatched values.
     */
    private List<String> mSkuList;
    /**
     * Stays null until an inventory passes the SKU-details check; makePurchase reads null as
     * billing not being available.
     */
    private List<String> mOwnedSkuList;
    private IabHelper mHelper;
    private Inventory mInventory;
    /**
     * True from purchase launch until the purchase fails or the validation request answers, during
     * which back and up navigation are ignored.
     */
    private boolean isProcessing = false;
    private RelativeLayout mLoadingMask;
    private TextView mLoadingText;
    private IabHelper.QueryInventoryFinishedListener mOnQueryInventoryListener;
    private IabHelper.OnIabPurchaseFinishedListener mOnPurchasedListener;
    /**
     * Base for the validation endpoint URL; onCreate loads it from preferences, falling back to a
     * string resource.
     */
    private String ApiBaseUrl = "";
    /**
     * Result handed to the caller; it gets "product_id" only after the backend confirms a
     * purchase.
     */
    private Intent mResult = new Intent();
    /**
     * Lets the anonymous listeners use the activity as dialog context and call finish on it.
     */
    private SubscriptionDetailActivity self = this;

    /**
     * Request code for both purchase flows; onActivityResult passes results to mHelper, which uses
     * it to recognise its own result.
     */
    static final int ACTION_BUY = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_detail);

        Toolbar toolbar = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        // Per-activity queue; validation requests carry the tag "SUB" so onDestroy can cancel
        // them.
        mQueue = Volley.newRequestQueue(this);

        SharedPreferences preferences = getSharedPreferences("app_url", MODE_PRIVATE);
        // A stored "app_url" overrides the built-in api_base_url string, so the endpoint can
        // change without a rebuild.
        ApiBaseUrl = preferences.getString("app_url", getString(R.string.api_base_url));

        // Missing extras keep the defaults: empty token and product id, and a null subscription.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mToken = extras.getString("token", "");
            mUserSubscription = extras.getString("product_id", "");
            mSubscription = extras.getString("subscription", "");
        }

        TextView subMo = (TextView)findViewById(R.id.sub_monthly);
        TextView subYr = (TextView)findViewById(R.id.sub_yearly);
        TextView sideTv = (TextView)findViewById(R.id.side_notes_textview);
        TextView valueTv = (TextView)findViewById(R.id.value_textview);
        TextView manageTv = (TextView)findViewById(R.id.manage_textview);
        // Created before the switch so the inventory query and the check loop get a non-null list
        // even when no case matches.
        mSkuList = new ArrayList<>();
        if (mSubscription != null) {
            switch (mSubscription) {
                case "btfu_bus_m_01":
                    sideTv.setText(R.string.subscription_business_side);
                    valueTv.setText(R.string.subscription_business_value);
                    manageTv.setText(R.string.subscription_business_manage);
                    subMo.setText(R.string.subscription_bus_price_mo);
                    subYr.setText(R.string.subscription_bus_price_yr);
                    // Both SKUs of the family are listed, so one query fetches details for both
                    // and the check below requires both.
                    mSkuList.add("btfu_bus_m_01");
                    mSkuList.add("btfu_bus_y_01");

                    subMo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            makePurchase("btfu_bus_m_01");
                        }
                    });
                    subYr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            makePurchase("btfu_bus_y_01");
                        }
                    });
                    break;
                case "btfu_hm_m_01":
                    sideTv.setText(R.string.subscription_home_side);
                    valueTv.setText(R.string.subscription_home_value);
                    manageTv.setText(R.string.subscription_home_manage);
                    subMo.setText(R.string.subscription_home_price_mo);
                    subYr.setText(R.string.subscription_home_price_yr);
                    mSkuList.add("btfu_hm_m_01");
                    mSkuList.add("btfu_hm_y_01");

                    subMo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            makePurchase("btfu_hm_m_01");
                        }
                    });
                    subYr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            makePurchase("btfu_hm_y_01");
                        }
                    });
                    break;
                // The two storage cases only change the texts: they add no SKUs and no click
                // listeners, so the price views do nothing on tap.
                case "co.butterfleye.Butterfleye.storage.sevenday":
                    sideTv.setText(R.string.subscription_monitor_side);
                    valueTv.setText(R.string.subscription_monitor_value);
                    manageTv.setText(R.string.subscription_monitor_manage);
                    break;
                case "btfu_07d_w_01":
                    sideTv.setText(R.string.subscription_monitor_side);
                    valueTv.setText(R.string.subscription_monitor_value);
                    manageTv.setText(R.string.subscription_monitor_manage);
                    break;
            }
        }

        // The mask is hidden only when a valid inventory arrives, a purchase fails, or the
        // validation request answers.
        mLoadingMask = (RelativeLayout)findViewById(R.id.loading_mask);
        mLoadingText = (TextView)findViewById(R.id.loading_text);
        mLoadingText.setText("Loading...");


        mOnQueryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // A failed query does nothing here: the mask stays up and mOwnedSkuList stays
                // null, so a later tap gets the error dialog from makePurchase.
                if (result.isSuccess()) {
                    Log.v(TAG, "inventory queried: " + inventory.mSkuMap.toString());
                    mInventory = inventory;

                    boolean valid = true;
                    // This loop only logs existing purchases; it does not change valid or the
                    // owned list.
                    for (Purchase purchase : inventory.getAllPurchases()) {
                        String sku = purchase.getSku();
                        String token = purchase.getToken();
                        Log.v(TAG, "Purchases=" + sku + " {\n" +
                                "\torderId=" + purchase.getOrderId() + "\n" +
                                "\tpurchaseToken=" + token + "\n" +
                                "\toriginalJSON=" + purchase.getOriginalJson() + "\n" +
                                "}");
                    }

                    // every requested SKU must have details available
                    for (String sku : mSkuList) {
                        // With [monthly, yearly] queried and no details for the yearly SKU, valid
                        // turns false and the loop stops at the first gap.
                        if (inventory.getSkuDetails(sku) == null) {
                            valid = false;
                            break;
                        }
                    }

                    if (valid) {
                        mLoadingMask.setVisibility(View.GONE);
                        // Setting this list unlocks makePurchase; until now taps on the price
                        // views only show the error dialog.
                        mOwnedSkuList = inventory.getAllOwnedSkus();

                        for (String s : mOwnedSkuList) {
                            Log.v(TAG, "Owned sku: " + s);
                        }
                    } else {
                        // The dialog's dismiss listener finishes the activity, so the button and
                        // any other dismissal both close the screen.
                        new AlertDialog.Builder(self)
                                .setMessage("Cannot retrieve subscriptions. Please check your connection and ensure the app is up-to-date")
                                .setPositiveButton("Dismiss", null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        dialog.dismiss();
                                        self.finish();
                                    }
                                })
                                .show();
                    }
                }
            }
        };

        mOnPurchasedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isSuccess()) {
                    Log.v(TAG, "Purchase of " + purchase.getSku() + " succeeded");
                    String json = purchase.getOriginalJson();
                    // The mask stays visible and isProcessing stays true until syncPurchase's
                    // request answers; only the label changes.
                    mLoadingText.setText("Validating...");
                    Log.v(TAG, "JSON returned:\n" + json);
                    syncPurchase(purchase);
                } else {
                    Log.e(TAG, "Purchase failed");
                    // Clearing the mask and the flag lets the user navigate away or tap a price
                    // again.
                    mLoadingMask.setVisibility(View.GONE);
                    isProcessing = false;
                }
            }
        };


        // The helper gets a key from BFLoginManager.getKey; nothing can be queried or bought until
        // startSetup reports success.
        mHelper = new IabHelper(self, BFLoginManager.getKey(this));
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        // true asks for SKU details as well as purchases; mSkuList goes in as the
                        // subscription SKUs and no extra in-app SKUs are requested.
                        mHelper.queryInventoryAsync(true, null, mSkuList, mOnQueryInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "Problem setting up In-app billing: " + result);
                    new AlertDialog.Builder(self)
                            .setMessage("Error connecting to Google Play Service. Please check your connection and make sure your Google Play account is signed in.")
                            .setPositiveButton("Dismiss", null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dialog.dismiss();
                                    self.finish();
                                }
                            })
                            .show();
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If dispose throws because an operation is running, mHelper keeps its reference.
        if (mHelper != null) {
            try {
                mHelper.dispose();
                mHelper = null;
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        // Cancels a pending validation request so its listeners don't run against the destroyed
        // activity.
        mQueue.cancelAll("SUB");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper takes results for its own request code and calls the purchase listener; other
        // results go to the superclass.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While processing, every menu item is reported as handled and nothing happens.
        if (isProcessing) return true;

        // Otherwise any menu item, not only the home button, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isProcessing) return;
        super.onBackPressed();
    }

    /**
     * Starts a purchase of sku after two guards, each of which shows a dialog and finishes the
     * activity on dismiss.
     */
    private void makePurchase(String sku) {
        AlertDialog.Builder alert = new AlertDialog.Builder(self);
        // Null means no valid inventory has arrived yet, either because setup or the query failed
        // or is still running.
        if (mOwnedSkuList == null) {
            alert.setMessage("Error connecting to Google Play Service.")
                    .setPositiveButton("Dismiss", null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialog.dismiss();
                            self.finish();
                        }
                    })
                    .show();
            return;
        } else if (mToken.equals("")) {
            alert.setMessage("Failed to get current account login. Please try to logout and log back in.")
                    .setPositiveButton("Dismiss", null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialog.dismiss();
                            self.finish();
                        }
                    })
                    .show();
            return;
        }

        try {
            if (MainActivity.isPremium(mUserSubscription)) {
                // For a current premium product, its id is passed in a one-element list to the
                // general purchase flow with type "subs"; otherwise the plain subscription flow is
                // used. Both pass sku as the extra data.
                mHelper.launchPurchaseFlow(this, sku, "subs", Collections.singletonList(mUserSubscription), ACTION_BUY, mOnPurchasedListener, sku);
            } else {
                mHelper.launchSubscriptionPurchaseFlow(this, sku, ACTION_BUY, mOnPurchasedListener, sku);
            }

            // Set only when the launch did not throw; after an exception the screen stays usable
            // with no purchase running.
            mLoadingMask.setVisibility(View.VISIBLE);
            isProcessing = true;
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    private void syncPurchase(final Purchase purchase) {
        isProcessing = true;
        // Endpoint URL is the base URL with "InAppAndroidSubscription" appended, so the stored
        // base must end in a separator.
        String post_url = ApiBaseUrl + "InAppAndroidSubscription";

        // Body carries the login token, the billing purchase token and the SKU; a failed put is
        // only logged and the request is still sent.
        JSONObject para = new JSONObject();
        try {
            para.put("token", mToken);
            para.put("purchase_token", purchase.getToken());
            para.put("product_id", purchase.getSku());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, post_url, para,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (self == null) return;
                        mLoadingMask.setVisibility(View.GONE);
                        isProcessing = false;

                        Log.v(TAG, "Validate response: " + response.toString());
                        String productId = "";
                        try {
                            // Without "product_id" in the response, productId stays "" and that
                            // empty id goes to getSKUName and into the result.
                            productId = response.getString("product_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String sub = SubscriptionPageActivity.getSKUName(productId);
                        String message = "Thank you for subscribing to " + sub +
                                " plan! You can manage your subscription in the Google Play account settings.";

                        new AlertDialog.Builder(self)
                                .setMessage(message)
                                .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        self.finish();
                                    }
                                }).show();
                        // The result is set while the dialog is still open, so it is in place when
                        // the dialog's button finishes the activity.
                        mResult.putExtra("product_id", productId);
                        setResult(RESULT_OK, mResult);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                        // On error no message is shown and no result is set; the mask and the flag
                        // are cleared so the user can leave the screen.
                        if (self == null) return;
                        mLoadingMask.setVisibility(View.GONE);
                        isProcessing = false;
                    }
                });
        request.setTag("SUB");
        mQueue.add(request);
    }
}
