/*
 * Shows the subscription plans and runs in-app subscription purchases through IabHelper, then
 * reports each purchase to the backend. onCreate reads the login token and the current product id
 * from the launching intent, sets up billing, and queries the inventory for the four home and
 * business SKUs. The loading mask hides and mOwnedSkuList is filled only when all four SKUs come
 * back with details, and makePurchase needs that list. A finished purchase or a restore goes
 * through syncPurchase, which posts to the backend and on success returns RESULT_OK with the
 * product_id. isProcessing is set during a purchase or sync and blocks back and toolbar
 * navigation.
 */
package co.lordaren.butterfleye;

import android.content.ActivityNotFoundException;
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
import android.view.Menu;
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

public class SubscriptionPageActivity extends AppCompatActivity {
    /**
     * Product ids. Only the HOME and BUSINESS ids are queried and sold on this page. FREE and
     * MONITOR feed the current-plan highlight, and getSKUName maps every id to a display name.
     */
    public static final String FREE = "btfu_07d_w_01";
    public static final String MONITOR = "co.butterfleye.Butterfleye.storage.sevenday";
    public static final String TWO_DAY_MONTHLY = "btfy_02d_m_01";
    public static final String TWO_DAY_YEARLY = "btfy_02d_y_01";
    public static final String ONE_WEEK_MONTHLY = "btfu_01w_m_01";
    public static final String ONE_WEEK_YEARLY = "btfu_01w_y_01";
    public static final String ONE_MONTH_MONTHLY = "btfu_01m_m_01";
    public static final String ONE_MONTH_YEARLY = "btfu_01m_y_01";
    public static final String ONE_YEAR_MONTHLY = "btfu_01y_m_01";
    public static final String ONE_YEAR_YEARLY = "btfu_01y_y_01";
    public static final String HOME_MONTHLY = "btfu_hm_m_01";
    public static final String HOME_YEARLY = "btfu_hm_y_01";
    public static final String BUSINESS_MONTHLY = "btfu_bus_m_01";
    public static final String BUSINESS_YEARLY = "btfu_bus_y_01";

    /**
     * Created in onCreate, then disposed and set to null in onDestroy.
     */
    private IabHelper mHelper;
    /**
     * SKUs sent with the inventory query. Each one must come back with details, or the page shows
     * an error and closes.
     */
    private List<String> mSkuList;
    /**
     * Stays null until an inventory query succeeds and finds all SKUs. makePurchase treats null as
     * billing not being ready.
     */
    private List<String> mOwnedSkuList;
    private RelativeLayout mLoadingMask;
    private RequestQueue mQueue;
    /**
     * Login token sent to the backend. An empty string means no login and blocks purchases.
     */
    private String mToken = "";
    private String mUserSubscription = ""; // product_id
    private String mSubscriptionExpirationDate = "";
    /**
     * Last successful inventory. restorePurchase does nothing while this is null.
     */
    private Inventory mInventory;
    private IabHelper.QueryInventoryFinishedListener mOnQueryInventoryListener;
    private IabHelper.OnIabPurchaseFinishedListener mOnPurchasedListener;
    private TextView mLoadingText;
    /**
     * Lets the anonymous listeners below reach the activity, because inside them "this" names the
     * listener.
     */
    private SubscriptionPageActivity self = this;
    /**
     * True from a launched purchase until the backend replies or the purchase fails. While true,
     * back and toolbar navigation are ignored.
     */
    private boolean isProcessing = false;
    /**
     * Base URL for backend calls. A value saved under the "app_url" preference overrides the
     * resource default, and syncPurchase appends the endpoint name to it.
     */
    private String ApiBaseUrl = "";
    /**
     * Intent returned to the caller. It carries the product_id of the plan that was bought or
     * chosen.
     */
    private Intent mResult = new Intent();

    /**
     * Wires the whole page. It sets up the toolbar and request queue, reads the extras, starts
     * billing setup with an inventory query, attaches click handlers and highlights the current
     * plan. Billing runs asynchronously, so the handlers can fire before the inventory arrives,
     * which is why makePurchase checks mOwnedSkuList.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_page);

        final Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        final ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle("");
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        mQueue = Volley.newRequestQueue(this);

        // A saved URL wins. Without one, the api_base_url string resource is used.
        SharedPreferences apiPref = getSharedPreferences("app_url", MODE_PRIVATE);
        ApiBaseUrl = apiPref.getString("app_url", getString(R.string.api_base_url));

        // Without extras, the token, product and expiration keep their empty-string defaults. An
        // empty token later blocks makePurchase.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mToken = extras.getString("token", "");
            mUserSubscription = extras.getString("product_id", "");
            mSubscriptionExpirationDate = extras.getString("expiration", "");
        }

        // load skus for home and business
        mSkuList = new ArrayList<>();
        mSkuList.add(HOME_MONTHLY);
        mSkuList.add(HOME_YEARLY);
        mSkuList.add(BUSINESS_MONTHLY);
        mSkuList.add(BUSINESS_YEARLY);
        mLoadingMask = findViewById(R.id.loading_mask);
        mLoadingText = findViewById(R.id.loading_text);
        mLoadingText.setText("Loading...");
        // Handles the inventory result. On failure it returns silently, so the loading mask stays
        // up and mOwnedSkuList stays null.
        mOnQueryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (!result.isSuccess()) {
                    return;
                }
                Log.v("SubscriptionActivity", "inventory queried: " + inv.mSkuMap.toString());
                mInventory = inv;
                List<Purchase> purchases = mInventory.getAllPurchases();
                for (Purchase purchase: purchases) {
                    String sku = purchase.getSku();
                    Log.v("SubscriptionActivity", "Purchases=" + sku + " {" +
                            "\n\torderId=" + purchase.getOrderId() + "\n}");
                }
                // Every queried SKU must have details. For example, if BUSINESS_YEARLY has none,
                // the loop stops at it and the error dialog is shown instead of the plans.
                boolean isSkuFound = true;
                for (String sku: mSkuList) {
                    if (inv.getSkuDetails(sku) == null) {
                        isSkuFound = false;
                        break;
                    }
                }
                if (isSkuFound) {
                    mLoadingMask.setVisibility(View.GONE);
                    // Fills the list that makePurchase uses as its sign that billing is ready.
                    mOwnedSkuList = inv.getAllOwnedSkus();
                    for (String ownedSku: mOwnedSkuList) {
                        Log.v("SubscriptionActivity", "Owned sku: " + ownedSku);
                    }
                } else {
                    // Dismissing the dialog finishes the activity. The positive button has no
                    // listener of its own, so tapping it dismisses the dialog and reaches the same
                    // dismiss listener.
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
        };
        // On success, the mask stays visible with new text and isProcessing stays true until
        // syncPurchase hears back from the backend. On failure, both are cleared at once.
        mOnPurchasedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isSuccess()) {
                    Log.v("SubscriptionActivity", "Purchase of " + purchase.getSku() + " succeeded");
                    mLoadingText.setText("Validating...");

                    // call backend to sync up
                    syncPurchase(purchase);
                } else {
                    Log.e("SubscriptionActivity", "Purchase failed");
                    mLoadingMask.setVisibility(View.GONE);
                    isProcessing = false;
                }
            }
        };
        // The helper is built with the key from BFLoginManager.getKey. Setup is asynchronous, and
        // the inventory query can start only from its callback.
        mHelper = new IabHelper(self, BFLoginManager.getKey(this));
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    //Connected to Play Store
                    try {
                        // Passes mSkuList so the listener can check details for each SKU. If
                        // another async operation is already running, the exception is only
                        // printed and the mask stays visible.
                        mHelper.queryInventoryAsync(true, null, mSkuList, mOnQueryInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("SubscriptionActivity", "Problem setting up In-app billing: " + result);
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

        TextView homeMonthly = findViewById(R.id.sub_home_monthly);
        TextView homeYearly = findViewById(R.id.sub_home_yearly);
        TextView businessMonthly = findViewById(R.id.sub_business_monthly);
        TextView businessYearly = findViewById(R.id.sub_business_yearly);
        TextView manage = findViewById(R.id.sub_manage);

        // Each plan button passes its own SKU to makePurchase, which decides between a first
        // purchase and an upgrade.
        businessMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makePurchase(BUSINESS_MONTHLY);
            }
        });
        businessYearly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makePurchase(BUSINESS_YEARLY);
            }
        });
        homeMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makePurchase(HOME_MONTHLY);
            }
        });
        homeYearly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makePurchase(HOME_YEARLY);
            }
        });

        // Opens this app's store page through the market scheme. It falls back to the web URL when
        // no installed app handles that scheme.
        manage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        // click text
        TextView learnMoreHome = findViewById(R.id.learn_more_home);
        TextView learnMoreBusiness = findViewById(R.id.learn_more_business);
        TextView learnMoreMonitor = findViewById(R.id.learn_more_monitor);

        // The learn-more rows open the detail page with request code 108. onActivityResult relays
        // a RESULT_OK from it and finishes this page as well.
        learnMoreHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent subDetailIntent = new Intent(self, SubscriptionDetailActivity.class);
                subDetailIntent.putExtra("subscription", HOME_MONTHLY);
                subDetailIntent.putExtra("product_id", mUserSubscription);
                subDetailIntent.putExtra("token", mToken);
                startActivityForResult(subDetailIntent, 108);
            }
        });
        learnMoreBusiness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent subDetailIntent = new Intent(self, SubscriptionDetailActivity.class);
                subDetailIntent.putExtra("subscription", BUSINESS_MONTHLY);
                subDetailIntent.putExtra("product_id", mUserSubscription);
                subDetailIntent.putExtra("token", mToken);
                startActivityForResult(subDetailIntent, 108);
            }
        });
        // The monitor row is hidden further below, so this handler runs only if that row becomes
        // visible again.
        learnMoreMonitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent subDetailIntent = new Intent(self, SubscriptionDetailActivity.class);
                subDetailIntent.putExtra("subscription", MONITOR);
                subDetailIntent.putExtra("product_id", mUserSubscription);
                subDetailIntent.putExtra("token", mToken);
                startActivityForResult(subDetailIntent, 108);
            }
        });

        TextView terms = findViewById(R.id.terms);
        terms.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/pages/terms-of-service"));

                // Launches only when some activity resolves the intent, so no
                // ActivityNotFoundException can be thrown here.
                if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        TextView subsTerms = findViewById(R.id.sub_terms_conditions);
        subsTerms.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent subscriptionTermsIntent = new Intent(self, SubscriptionTermsActivity.class);
                startActivity(subscriptionTermsIntent);
            }
        });
        // manage subscription
        TextView manageSubs = findViewById(R.id.manage_subs);
        // Same store-page behaviour as the manage button above.
        manageSubs.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        TextView restorePurchase = findViewById(R.id.restore_purchase);
        // Restore depends on an inventory already being loaded, so tapping it before the query
        // finishes does nothing.
        restorePurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restorePurchase();
            }
        });

        // set highlight
        learnMoreMonitor.setVisibility(View.GONE);
        // Maps the current product id to a level and shows the matching "current plan" header.
        // Home, business and monitor each cover two levels.
        if (mUserSubscription != null) {
            TextView currHome = findViewById(R.id.sub_home_header);
            TextView currBusiness = findViewById(R.id.sub_business_header);
            TextView currMonitor = findViewById(R.id.sub_monitor_header);
            // Level 6 stands for an unknown product. For example, an empty product id keeps 6 and
            // reaches the default branch, so no header is shown, while HOME_YEARLY gives 1 and
            // shows the home header.
            int level = 6;
            switch(mUserSubscription) {
                case HOME_MONTHLY:
                    level = 0;
                    break;
                case HOME_YEARLY:
                    level = 1;
                    break;
                case BUSINESS_MONTHLY:
                    level = 2;
                    break;
                case BUSINESS_YEARLY:
                    level = 3;
                    break;
                case MONITOR:
                    level = 4;
                    break;
                case FREE:
                    level = 5;
                    break;
                default:
                    break;
            }

            switch (level) {
                case 0:
                case 1:
                    currHome.setVisibility(View.VISIBLE);
                    break;
                case 2:
                case 3:
                    currBusiness.setVisibility(View.VISIBLE);
                    break;
                case 4:
                case 5:
                    currMonitor.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Releases the billing helper. It also cancels every backend request tagged "SUB", so their
     * listeners do not run for a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            try {
                mHelper.dispose();
                mHelper = null;
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        mQueue.cancelAll("SUB");
    }

    /**
     * Purchase results (request code 1001) are offered to the helper first, and only results it
     * does not handle go to the superclass. After that, a RESULT_OK from the detail page (108)
     * passes its product_id on to this page's caller and finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == 108 && resultCode == RESULT_OK) {
            // With no extras, nothing is returned and the page stays open.
            Bundle results = data.getExtras();
            if (results != null) {
                String productId = results.getString("product_id", "");
                mResult.putExtra("product_id", productId);
                this.setResult(RESULT_OK, mResult);
                finish();
            }
        }
    }


    // toolbar menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clears the menu before inflating, because this runs each time the menu is prepared and
        // would otherwise add the items again.
        menu.clear();
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        menu.findItem(R.id.confirm).setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v("Detail**", "item selected " + isProcessing);
        // Any toolbar item, home-up included, closes the page unless a purchase or sync is in
        // progress.
        if(isProcessing) return true;

        finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Log.v("Detail**", "back selected " + isProcessing);
        // Back is swallowed while isProcessing is true, so the activity stays alive until the
        // backend reply arrives.
        if(isProcessing) return;

        super.onBackPressed();
    }

    // helper functions
    private void makePurchase(String sku) {
        // One builder serves both guard dialogs. Each guard returns after showing its dialog, so
        // at most one dialog is shown, and dismissing it finishes the activity.
        AlertDialog.Builder missingTokenBuilder = new AlertDialog.Builder(self);
        // A null list means the inventory query has not yet succeeded, so billing cannot be used.
        if(mOwnedSkuList == null) {
            missingTokenBuilder
                    .setMessage("Error connecting to Google Play Service.")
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
        if(mToken.equals("")) {
            missingTokenBuilder
                    .setMessage("Failed to get current account login. Please try to logout and log back in.")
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
            // A premium user's current product id is passed as the SKU being replaced, which turns
            // the purchase into an upgrade or downgrade. Anyone else gets the first-time
            // subscription flow. Both flows use request code 1001 and pass the SKU again as the
            // last argument.
            if(MainActivity.isPremium(mUserSubscription)) {
                // upgrade/downgrade
                mHelper.launchPurchaseFlow(
                        this,
                        sku,
                        "subs",
                        Collections.singletonList(mUserSubscription), // upgrade
                        1001,
                        mOnPurchasedListener,
                        sku
                );
            } else {
                // first time
                mHelper.launchSubscriptionPurchaseFlow(this, sku, 1001, mOnPurchasedListener, sku);
            }
            // The mask and flag are set only when the launch did not throw. If the helper is busy,
            // nothing changes except a printed stack trace.
            mLoadingMask.setVisibility(View.VISIBLE);
            isProcessing = true;
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the login token, the purchase token and the SKU to the backend's
     * InAppAndroidSubscription endpoint. It sets isProcessing first, so navigation stays blocked
     * until one of the two listeners clears it.
     */
    private void syncPurchase(final Purchase purchase) {
        isProcessing = true;
        String url = ApiBaseUrl + "InAppAndroidSubscription";
        JSONObject data = new JSONObject();
        try {
            data.put("token", mToken);
            data.put("purchase_token", purchase.getToken());
            data.put("product_id", purchase.getSku());
        } catch (JSONException e) {
            // If a put fails, the request is still sent with whatever fields were added.
            e.printStackTrace();
        }
        JsonObjectRequest postData = new JsonObjectRequest (
                Request.Method.POST,
                url,
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(self != null) {
                            mLoadingMask.setVisibility(View.GONE);
                            isProcessing = false;

                            Log.v("SubscriptionActivity", "Validate response: " + response.toString());

                            // If the response has no product_id, the id stays "" and getSKUName
                            // names it "7-Day Storage".
                            String productId = "";
                            try {
                                productId = response.getString("product_id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String planName = getSKUName(productId);
                            String msg = "Thank you for subscribing to " + planName + " plan! You can manage your subscription in the Google Play account settings.";

                            // Only the Dismiss button finishes the activity here. The result set
                            // just below is already in place when that happens.
                            new AlertDialog.Builder(self)
                                    .setMessage(msg)
                                    .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            self.finish();
                                        }
                                    })
                                    .show();
                            // The caller receives the product id confirmed by the backend, not the
                            // SKU that was launched.
                            mResult.putExtra("product_id", productId);
                            self.setResult(RESULT_OK, mResult);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or server error, the mask and flag are cleared but no
                        // message is shown and no result is set, so the user stays on the page.
                        error.printStackTrace();
                        if(self != null) {
                            mLoadingMask.setVisibility(View.GONE);
                            isProcessing = false;
                        }
                    }
                }
        );
        // The tag lets onDestroy cancel this request.
        postData.setTag("SUB");
        mQueue.add(postData);
    }

    /**
     * Checks in order: a premium user is told to manage the plan where it started, and the page
     * closes. An account with no purchases gets an explanation and the page stays open. Otherwise
     * the first purchase is sent through syncPurchase. For example, an inventory holding two
     * purchases syncs only the first one, purchases.get(0).
     */
    private void restorePurchase() {
        Log.v("SubscriptionActivity", "Attempting to restore purchase.");
        // Without a loaded inventory there is nothing to restore, so the tap is ignored.
        if(mInventory == null) return;
        List<Purchase> purchases = mInventory.getAllPurchases();
        if (MainActivity.isPremium(mUserSubscription)) {
            new AlertDialog.Builder(SubscriptionPageActivity.this)
                    .setMessage("You are currently subscribed to a premium plan. " +
                            "Please manage the plan from the Google Play or App Store account that originally initiated the subscription.")
                    .setPositiveButton("Dismiss", null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialog.dismiss();
                            self.finish();
                        }
                    })
                    .show();
        } else if(purchases == null || purchases.size() == 0) {
            new AlertDialog.Builder(SubscriptionPageActivity.this)
                    .setMessage("You do not have an active subscription associated with current Google Play account. " +
                            "If you initiated a premium plan from another Google Play account, please switch to that account, and then try to restore purchase again. " +
                            "If you initiated the premium plan on an IOS device, please manage the subscription from the Acme IOS app.")
                    .setPositiveButton("Dismiss", null)
                    .show();
        } else {
            // The mask is shown here because syncPurchase sets only isProcessing, and its
            // listeners hide the mask again.
            mLoadingMask.setVisibility(View.VISIBLE);
            syncPurchase(purchases.get(0));
        }
    }

    /**
     * Turns a product id into the plan name used in the thank-you message. FREE, MONITOR and any
     * id not listed fall to "7-Day Storage". Because the switch is on a String, a null id throws
     * NullPointerException.
     */
    public static String getSKUName(String product_id) {
        String sku;
        switch (product_id) {
            case ONE_YEAR_MONTHLY:
                sku = "1-Year Storage (Monthly)";
                break;
            case ONE_YEAR_YEARLY:
                sku = "1-Year Storage (Yearly)";
                break;
            case ONE_MONTH_MONTHLY:
                sku = "30-Day Storage (Monthly)";
                break;
            case ONE_MONTH_YEARLY:
                sku = "30-Day Storage (Yearly)";
                break;
            case ONE_WEEK_MONTHLY:
                sku = "7-Day Storage (Monthly)";
                break;
            case ONE_WEEK_YEARLY:
                sku = "7-Day Storage (Yearly)";
                break;
            case TWO_DAY_MONTHLY:
                sku = "2-Day Storage (Monthly)";
                break;
            case TWO_DAY_YEARLY:
                sku = "2-Day Storage (Yearly)";
                break;
            case HOME_MONTHLY:
                sku = "Home Secure (Monthly)";
                break;
            case HOME_YEARLY:
                sku = "Home Secure (Yearly)";
                break;
            case BUSINESS_MONTHLY:
                sku = "Business Secure (Monthly)";
                break;
            case BUSINESS_YEARLY:
                sku = "Business Secure (Yearly)";
                break;
            case FREE:
            default:
                sku = "7-Day Storage";
                break;
        }
        return sku;
    }
}
