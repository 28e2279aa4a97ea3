// Stand-in for the in-app billing service, which cannot be reached here. It answers unpaid: no
// purchase is owned and every purchase flow fails, unless a test's own call to setTestPurchase
// names the SKU that it is to report as bought.
package com.galleza.mixermetronome.billing;

import android.app.Activity;
import android.content.Context;

public class BillingHelper {

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    private static String testPurchaseSku = null;

    /**
     * For tests only: the SKU this stand-in reports as bought from now on, or null for none.
     */
    public static void setTestPurchase(String sku) {
        testPurchaseSku = sku;
    }

    public BillingHelper(Context context) {
    }

    public void startSetup(OnSetupFinishedListener listener) {
        listener.onSetupFinished(new BillingResult(true));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        if (testPurchaseSku != null) {
            inventory.addPurchase(new Purchase(testPurchaseSku));
        }
        listener.onQueryInventoryFinished(new BillingResult(true), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, OnPurchaseFinishedListener listener) {
        if (sku.equals(testPurchaseSku)) {
            listener.onPurchaseFinished(new BillingResult(true), new Purchase(sku));
        } else {
            listener.onPurchaseFinished(new BillingResult(false), null);
        }
    }

    public void dispose() {
    }
}
