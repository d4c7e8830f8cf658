/*
 * Routes Amazon purchase receipts to per-item purchase handlers held by the owning activity and
 * reports problems through its alert. handleReceipt switches on product type: entitled receipts
 * run their handler and are then reported fulfilled, consumable receipts pass through
 * handleConsumablePurchase, which checks cancellation and verification before granting, and
 * subscription receipts do nothing. A handler is found by mapping the receipt's SKU to an item
 * with getItemFromSKU and taking the entry in the activity's purchases under that item's id.
 */
package net.minolin.util.iap.amazon;

import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import net.minolin.util.YInAppActivity;
import net.minolin.util.iap.YInAppReceipt;

public class AmazonIAPManager {

    private static final String CONSUMED = "CONSUMED";
    private static final String REMAINING = "REMAINING";
    private static final String TAG = "AmazonIAPManager";
    /**
     * Supplies the item lookup, the purchase handlers and the alerts used by every method.
     */
    public final YInAppActivity mainActivity;

    public AmazonIAPManager (final YInAppActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setAmazonUserId(String amazonUserId, String amazonMarketplace) {
    }

    public void handleReceipt(final Receipt receipt, final UserData userData) {
        switch (receipt.getProductType()) {
            case ENTITLED:
                // Entitled products should only be delivered once to each customer.
                mainActivity.purchases.get(
                        mainActivity.getItemFromSKU(receipt.getSku()).id)
                        .action(new YInAppReceipt(receipt));
                // Reached only if the handler returns; an exception from the lookup or the action
                // propagates and no fulfillment is sent.
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                break;
            case SUBSCRIPTION:
                break;
            case CONSUMABLE:
                Log.d("handleReceipt", "coucou");
                // Consumables are checked for cancellation and verified before their handler runs.
                handleConsumablePurchase(receipt, userData);
                break;
        }
    }


    /**
     * Cancelled receipts go to revocation; others are verified, then granted or answered with an
     * alert. Any Throwable from these steps becomes a generic retry alert, so nothing propagates
     * to the caller.
     */
    public void handleConsumablePurchase(Receipt receipt,
                                         UserData userData) {
        try {
            if (receipt.isCanceled()) {
                revokeConsumablePurchase(receipt, userData);
            } else {

                boolean isValidReceipt = verifyReceiptFromYourService(receipt.getReceiptId(), userData);

                if (!isValidReceipt) {
                    // The receipt cannot be verified, alert user
                    mainActivity.alert("Purchase cannot be verified, please retry later.");
                }
                else {
                    grantConsumablePurchase(receipt, userData);
                }
            }
        } catch (Throwable e) {
            mainActivity.alert("Purchase cannot be completed, please retry");
        }
    }

    // Implement the revocation of entitlements
    private void revokeConsumablePurchase(Receipt receipt, UserData userData) {
    }

    /**
     * Grant an entitlement to the user
     * @param receipt A user receipt
     */
    private void grantConsumablePurchase(Receipt receipt, UserData userData) {
        Log.d("grandConsumablePurchase", ""+mainActivity.currentPurchase);
        // Errors from the lookup or the handler are only logged here, so no alert is shown and the
        // catch in handleConsumablePurchase is not reached.
        try {
            mainActivity.purchases.get(
                    mainActivity.getItemFromSKU(receipt.getSku()).id)
                    .action(new YInAppReceipt(receipt));
        } catch (Throwable e) {
            Log.e(TAG, "Failed to grant consumable purchase, with error " + e.getMessage());
        }
    }


    public void purchaseFailed(String sku) {
        mainActivity.alert("Purchase failed!");
    }

    /**
     * Verifies the given receipt. Currently every receipt is accepted.
     *
     * @param receiptId A receipt id
     * @param userData  A user data object
     * @return Whether the receipt was successfully verified
     */
    private boolean verifyReceiptFromYourService(String receiptId, UserData userData) {
        return true;
    }

    /**
     * Bean pairing a receipt id with a user id; both stay null until their setters run.
     */
    public static class PurchaseRecord {

        private String receiptId;
        private String userId;

        public PurchaseRecord() {}

        public String getReceiptId() {
            return this.receiptId;
        }

        public void setReceiptId(String receiptId) {
            this.receiptId = receiptId;
        }

        public String getUserId() {
            return this.userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }
}
