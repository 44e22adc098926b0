/*
 * Stand-in for the billing helper's sku details (see IabHelper): the type and id of a plan.
 */
package co.lordaren.butterfleye;

public class SkuDetails {
    private final String mItemType;
    private final String mSku;

    public SkuDetails(String itemType, String sku) {
        mItemType = itemType;
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mItemType + ":" + mSku;
    }
}
