/*
 * Receives the Amazon Appstore's IAP responses and passes user ids, receipts and purchase failures
 * on to AmazonIAPManager. Purchase updates arrive in pages. Each successful page has its receipts
 * handled and, while more remain, the next page is requested. Only the last page, or a failed
 * response, runs the one-shot callback on the main activity's UI thread.
 */
package net.minolin.util.iap.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Hands the Amazon Appstore's responses to AmazonIAPManager. The first purchase update that
 * arrives also runs the callback that waits for the inventory.
 */
public class AmazonPurchasingListener implements PurchasingListener {

    private final AmazonIAPManager iapManager;
    /**
     * One-shot: cleared when it runs, so it must be set again for a later round of updates.
     */
    private Runnable onFirstPurchaseUpdateReceived;

    public AmazonPurchasingListener(AmazonIAPManager iapManager) {
        this.iapManager = iapManager;
    }

    public void setOnFirstPurchaseUpdateReceived(Runnable runnable) {
        onFirstPurchaseUpdateReceived = runnable;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        // A failed request clears the stored user id and marketplace by passing nulls.
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL)
            iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
        else
            iapManager.setAmazonUserId(null, null);
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
            // An item already bought is treated as a success, so its receipt is handled the same
            // way. Any other status reports a failure for the SKU the activity holds as current.
            case ALREADY_PURCHASED:
                iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                iapManager.handleReceipt(response.getReceipt(), response.getUserData());
                break;
            default:
                iapManager.purchaseFailed(iapManager.mainActivity.getCurrentItemSKU());
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
            for (Receipt receipt : response.getReceipts())
                iapManager.handleReceipt(receipt, response.getUserData());
            if (response.hasMore()) {
                // false continues from where the last page ended rather than starting over.
                // Returning here keeps the callback for the final page.
                PurchasingService.getPurchaseUpdates(false);
                return;
            }
        }
        if (onFirstPurchaseUpdateReceived != null) {
            // Taken into a local and cleared before posting, so it is posted only once even if
            // another response arrives before it runs.
            Runnable runnable = onFirstPurchaseUpdateReceived;
            onFirstPurchaseUpdateReceived = null;
            iapManager.mainActivity.runOnUiThread(runnable);
        }
    }
}
