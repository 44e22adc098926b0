/*
 * Shows the user's current membership and its expiry, then connects to in-app billing and checks
 * that four subscription product ids can be looked up before it reveals the screen. onCreate reads
 * the session token, product id and expiration from the launching intent and wires the buttons. It
 * then starts billing setup; a successful setup triggers an inventory query, which either hides
 * the loading mask or closes the screen after an error dialog. Restoring sends the first purchase
 * in the stored inventory to the server through syncPurchase, which posts it with Volley and
 * reports the confirmed product id back as the activity result. While a sync is in flight,
 * isProcessing blocks back and up navigation.
 */
package co.lordaren.butterfleye;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionMaskActivity extends AppCompatActivity {
    private IabHelper.OnIabPurchaseFinishedListener mOnPurchasedListener;
    private IabHelper.QueryInventoryFinishedListener mOnQueryInventoryListener;
    /**
     * Created in onCreate and disposed in onDestroy; onActivityResult hands each result to it
     * first.
     */
    private IabHelper mHelper;
    private List<String> mSkuList;
    private List<String> mOwnedSkuList;
    /**
     * Set only by a successful inventory query, so restorePurchase does nothing if it is tapped
     * before that query finishes.
     */
    private Inventory mInventory;
    /**
     * Defaults to empty, like the two fields below, so later lookups still get a string when the
     * launching intent had no extras.
     */
    private String mToken = "";
    private String mUserSubscription = "";
    private String mSubscriptionExpirationDate = "";
    /**
     * Gives the anonymous listeners a handle to use as a Context and to finish this activity.
     */
    private SubscriptionMaskActivity self = this;
    /**
     * True from the start of syncPurchase until the server answers or fails; back and up are
     * ignored while it is set.
     */
    private boolean isProcessing = false;
    /**
     * Replaced in onCreate; syncPurchase appends the endpoint name straight onto it, so the stored
     * value must already end where a path segment can follow.
     */
    private String ApiBaseUrl = "";
    private RelativeLayout mLoadingMask;
    private TextView mLoadingText;
    /**
     * One shared result intent; both the changed-membership path and a successful sync put the new
     * product id in it before calling setResult.
     */
    private Intent mResult = new Intent();
    /**
     * Every request added here is tagged "SUB" so that onDestroy can cancel the pending ones.
     */
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_mask);

        Toolbar toolbar = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar() ;
        if(actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        mQueue = Volley.newRequestQueue(this);
        final SharedPreferences prefs = getSharedPreferences("app_url", MODE_PRIVATE);
        // A base URL saved under "app_url" takes precedence; without one the string resource
        // supplies the default.
        ApiBaseUrl = prefs.getString("app_url", getString(R.string.api_base_url));

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Each key missing from the extras falls back to an empty string.
            mToken = bundle.getString("token", "");
            mUserSubscription = bundle.getString("product_id", "");
            mSubscriptionExpirationDate = bundle.getString("expiration", "");
        }

        final TextView type = (TextView) findViewById(R.id.membership);
        final TextView expires = (TextView) findViewById(R.id.expires);
        String membership = SubscriptionPageActivity.getSKUName(mUserSubscription);
        type.setText(membership);
        // Only premium product ids show the expiration text; for the others the view is set to
        // GONE and takes no layout space.
        if (!MainActivity.isPremium(mUserSubscription)) {
            expires.setVisibility(TextView.GONE);
        } else {
            expires.setText(mSubscriptionExpirationDate);
        }

        final TextView termsLink = (TextView) findViewById(R.id.privacy_terms);
        termsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://vendor.example/pages/terms-of-service";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // Checking resolveActivity first avoids the exception startActivity throws when no
                // app can open the link; in that case the tap does nothing.
                if (i.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                    startActivity(i);
                }
            }
        });

        final TextView subscriptionTerms = (TextView) findViewById(R.id.subscription_terms);
        subscriptionTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(self, SubscriptionTermsActivity.class);
                startActivity(intent);
            }
        });

        final TextView restore = (TextView) findViewById(R.id.restore);
        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restorePurchase();
            }
        });

        final TextView changeMembership = (TextView) findViewById(R.id.change_membership);
        changeMembership.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(self, SubscriptionPageActivity.class);
                // Passes on the same three values this screen received, and request code 108 lets
                // onActivityResult recognize the reply.
                intent.putExtra("product_id", mUserSubscription);
                intent.putExtra("token", mToken);
                intent.putExtra("expiration", mSubscriptionExpirationDate);
                startActivityForResult(intent, 108);
            }
        });

        // The inventory query asks about these four product ids, and all four must come back with
        // details or the screen closes.
        mSkuList = new ArrayList<>();
        mSkuList.add("btfu_hm_m_01");
        mSkuList.add("btfu_hm_y_01");
        mSkuList.add("btfu_bus_m_01");
        mSkuList.add("btfu_bus_y_01");

        mLoadingMask = (RelativeLayout) findViewById(R.id.loading_mask);
        mLoadingText = (TextView) findViewById(R.id.loading_text);
        // The mask stays visible until the inventory check succeeds.
        mLoadingText.setText("Loading...");

        mOnQueryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isSuccess()) {
                    Log.v("SubscriptionActivity", "inventory queried: " + inv.mSkuMap.toString());
                    // Kept so that restorePurchase can read the purchases later without running a
                    // new query.
                    mInventory = inv; // For use in restore

                    // Used for debugging
                    List<Purchase> purchaseList = inv.getAllPurchases();
                    for (Purchase p : purchaseList) {
                        String sku = p.getSku();

                        String info = "Purchases=" + sku + " {\n" +
                                "\torderId=" + p.getOrderId() + "\n" +
                                "}";
                        Log.v("SubscriptionActivity", info);
                    }

                    // validate skus
                    boolean allFound = true;
                    // Stops at the first product id with no details; for example, if details come
                    // back for three of the four, allFound becomes false and the error dialog
                    // appears.
                    for (String sku : mSkuList) {
                        if (inv.getSkuDetails(sku) == null) {
                            allFound = false;
                            break;
                        }
                    }

                    // All skus found
                    if (allFound) {
                        mLoadingMask.setVisibility(View.GONE);

                        // Keep track of the owned skus
                        mOwnedSkuList = inv.getAllOwnedSkus();
                        for (String ownedSku : mOwnedSkuList) {
                            Log.v("SubscriptionActivity", "Owned sku: " + ownedSku);
                        }
                    } else {
                        // Closing the dialog by its button or by any other means runs the dismiss
                        // listener, which finishes the activity.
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
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                if (result.isSuccess()) {
                    Log.v("SubscriptionActivity", "Purchase of " + info.getSku() + " succeeded");

                    mLoadingText.setText("Validating...");

                    syncPurchase(info);

                } else {
                    Log.e("SubscriptionActivity", "Purchase failed");
                    mLoadingMask.setVisibility(View.GONE);
                    isProcessing = false;
                }
            }
        };

        mHelper = new IabHelper(self, BFLoginManager.getKey(this));
        // Setup is asynchronous, and the inventory query can only start after its callback reports
        // success.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        // If another asynchronous billing operation is already running, this
                        // throws; the exception is only printed, and no inventory callback
                        // follows.
                        mHelper.queryInventoryAsync(true, null, mSkuList, mOnQueryInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("SubscriptionActivity", "Problem setting up In-app billing: " + result);
                    // As with the query failure, dismissing this dialog in any way finishes the
                    // activity.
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

        // mHelper is cleared only when dispose does not throw.
        if (mHelper != null) {
            try {
                mHelper.dispose();
                mHelper = null;
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        // Cancelling by tag stops the callbacks of pending sync requests from running against a
        // destroyed activity.
        mQueue.cancelAll("SUB");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets the first chance at every result; if it does not claim the
        // request, default handling runs, and the 108 check below runs either way.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        // On a reply from the membership page, the new product id is forwarded to whoever launched
        // this screen and the screen closes; if that reply carries no extras, nothing is forwarded
        // and the screen stays open.
        if (requestCode == 108 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String newSubscription = bundle.getString("product_id", "");
                mResult.putExtra("product_id", newSubscription);
                setResult(RESULT_OK, mResult);

                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // While a sync is running, any menu item, including up, is consumed without closing the
        // screen.
        if (isProcessing) {
            return true;
        }

        // Otherwise any selected item closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        if (isProcessing) {return;}
        super.onBackPressed();
    }

    private void syncPurchase(final Purchase purchase) {
        // Set before the request goes out, so navigation stays locked for the whole network round
        // trip.
        isProcessing = true;
        // The endpoint name is concatenated with no separator, so the base URL supplies any slash.
        String url = ApiBaseUrl + "InAppAndroidSubscription";

        JSONObject data = new JSONObject();

        try {
            // The body carries the session token, the store's purchase token and the product id;
            // if a put throws, it is printed and the request is still sent with the fields added
            // before it.
            data.put("token", mToken);
            data.put("purchase_token", purchase.getToken());
            data.put("product_id", purchase.getSku());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest subscribeRequest = new JsonObjectRequest(Request.Method.POST, url, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (self != null) {
                            // The mask and the lock are cleared before the dialog shows, so the
                            // user can leave afterwards.
                            mLoadingMask.setVisibility(View.GONE);
                            isProcessing = false;
                            Log.v("SubscriptionActivity", "Validate response: " + response.toString());
                            String newSubscription = "";
                            try {
                                // If the response lacks product_id, newSubscription stays empty,
                                // and that empty value is named in the message and also returned
                                // as the result.
                                newSubscription = response.getString("product_id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String message = "Thank you for subscribing to "
                                    + SubscriptionPageActivity.getSKUName(newSubscription)
                                    + " plan! You can manage your subscription in the Google Play account settings.";
                            // Only the Dismiss button finishes the activity here; setResult runs
                            // right after show, so the result is already in place when finish is
                            // called.
                            new AlertDialog.Builder(self)
                                    .setMessage(message)
                                    .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick( DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            self.finish();
                                        }
                                    })
                                    .show();

                            mResult.putExtra("product_id", newSubscription);
                            setResult(RESULT_OK, mResult);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // On error the mask hides and navigation unlocks with no message shown, and no
                // result is set.
                if (self != null) {
                    mLoadingMask.setVisibility(View.GONE);
                    isProcessing = false;
                }
            }
        });

        // This tag must match the one cancelled in onDestroy.
        subscribeRequest.setTag("SUB");
        mQueue.add(subscribeRequest);
    }

    private void restorePurchase() {
        Log.v("SubscriptionActivity", "Attempting to restore purchase.");
        if (mInventory == null) {
            return;
        }
        List<Purchase> purchases = mInventory.getAllPurchases();
        // Premium users get this dialog and no sync is attempted; dismissing it closes the screen.
        if (MainActivity.isPremium(mUserSubscription)) {
            new AlertDialog.Builder(this)
                    .setMessage("You are currently subscribed to a premium plan. Please manage the plan from the Google Play or App Store account that originally initiated the subscription.")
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

        // Only the first purchase is synced; with two purchases in the inventory, purchases.get(0)
        // is sent and the other is skipped. The mask is shown again because the inventory check
        // hid it.
        if (purchases != null && purchases.size() != 0) {
            mLoadingMask.setVisibility(View.VISIBLE);
            syncPurchase(purchases.get(0));
        } else {
            // This dialog has no dismiss listener, so the screen stays open after it.
            new AlertDialog.Builder(this)
                    .setMessage("You do not have an active subscription associated with current Google Play account. If you initiated a premium plan from another Google Play account, please switch to that account, and then try to restore purchase again. If you initiated the premium plan on an IOS device, please manage the subscription from the Skylens IOS app.")
                    .setPositiveButton("Dismiss", null)
                    .show();
        }
    }
}
