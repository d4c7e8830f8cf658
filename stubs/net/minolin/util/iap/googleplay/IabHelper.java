/*
 * Stand-in for Google Play in-app billing (the IabHelper utility classes). No store can be reached
 * here, so this helper answers "unpaid": setup succeeds, the inventory holds nothing that the app
 * itself could add, every query returns normally and every purchase flow reports a failure.
 * Only code among the tests may record an owned item, through the package-private OWNED set.
 */
package net.minolin.util.iap.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /** Items the store reports as owned; empty unless a test fills it. */
    static final Set<String> OWNED = new LinkedHashSet<>();

    private int purchaseRequestCode = -1;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        for (String sku : OWNED)
            inventory.addPurchase(new Purchase(sku));
        return inventory;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        try {
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."),
                    queryInventory(false, null));
        } catch (IabException e) {
            listener.onQueryInventoryFinished(e.getResult(), null);
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        IabResult result = purchase != null && OWNED.remove(purchase.getSku())
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Nothing to consume.");
        if (listener != null)
            listener.onConsumeFinished(purchase, result);
    }

    public void flagEndAsync() {
        purchaseRequestCode = -1;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        purchaseRequestCode = requestCode;
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                "Billing is not available: " + sku + " was not bought."), null);
    }

    /** Takes only the result of its own purchase flow (request code 10001). */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == 10001 || requestCode == purchaseRequestCode;
    }
}
