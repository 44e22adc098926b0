/*
 * Stand-in for Google Play billing's in-app billing helper (Play billing is a store service, not
 * had here). It answers unpaid: setup succeeds, the plans asked for are listed, nothing is owned,
 * and a purchase flow ends without a purchase. The store's answers come from `store`; the one
 * outside the tests owns nothing and sells nothing, and only test code may put another there.
 */
package co.lordaren.butterfleye;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    static final String ITEM_TYPE_SUBS = "subs";

    /** What the store answers. */
    static class Store {
        List<Purchase> ownedSubscriptions() {
            return Collections.emptyList();
        }

        /** The purchase the store makes for this sku, or null when it is not paid. */
        Purchase buy(String sku, String itemType, String developerPayload) {
            return null;
        }
    }

    static Store store = new Store();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSetupDone;
    private boolean mDisposed;
    private String mAsyncOperation;
    private int mRequestCode = -1;

    /**
     * Both arguments are ignored here, unlike the real helper, which keeps the context and the key
     * that checks purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of.");
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        mSetupDone = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("refresh inventory");
        final Inventory inventory = new Inventory();
        for (Purchase purchase : store.ownedSubscriptions()) {
            inventory.addPurchase(purchase);
        }
        // Details come from the asked subscription skus alone, with no price, and moreItemSkus is
        // ignored; the real helper lists only what the store returns.
        if (querySkuDetails && moreSubsSkus != null) {
            for (String sku : moreSubsSkus) {
                inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_SUBS, sku));
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAsyncOperation = null;
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, null, requestCode, listener, extraData);
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        startAsync("launchPurchaseFlow");
        mRequestCode = requestCode;
        // No purchase activity is started, and act and oldSkus are ignored; the listener gets the
        // store's answer at once, not through handleActivityResult as in the real helper.
        final Purchase purchase = store.buy(sku, itemType, extraData);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAsyncOperation = null;
                mRequestCode = -1;
                if (purchase != null) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
                            "Item unavailable: not paid"), null);
                }
            }
        });
    }

    /** True when the result belongs to the purchase flow under way. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only compares request codes; unlike the real helper, it never reads the data or calls
        // the listener.
        return requestCode == mRequestCode;
    }

    public void dispose() throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't dispose because an async operation (" + mAsyncOperation + ") is in progress.");
        }
        mSetupDone = false;
        mDisposed = true;
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }
}
