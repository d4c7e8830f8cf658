/*
 * Holds the in-app billing and analytics plumbing that a concrete activity extends, supplying its
 * item list, keys and settings and implementing the two abstract hooks. startInAppHelper must run
 * first: it connects to the store when online, or rebuilds the owned-item map from
 * SharedPreferences when offline, then runs the caller's callback. purchased() and buyConsumable()
 * read and fill purchaseInventory, a map of owned SKUs that addPurchaseToInventory also writes to
 * preferences. A purchase then runs through mPurchaseFinishedListener, consumeItem() and
 * mReceivedInventoryListener, which hands a YInAppReceipt to the selected YInAppPurchase.
 * currentPurchase is the state that ties these steps together.
 */
package net.minolin.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minolin.aziz.R;
import net.minolin.util.iap.YInAppItem;
import net.minolin.util.iap.YInAppPurchase;
import net.minolin.util.iap.YInAppReceipt;
import net.minolin.util.iap.amazon.AmazonIAPManager;
import net.minolin.util.iap.amazon.AmazonPurchasingListener;
import net.minolin.util.iap.googleplay.IabException;
import net.minolin.util.iap.googleplay.IabHelper;
import net.minolin.util.iap.googleplay.IabResult;
import net.minolin.util.iap.googleplay.Inventory;
import net.minolin.util.iap.googleplay.Purchase;
import net.minolin.util.net.LogWriter;

public abstract class YInAppActivity extends Activity {
    private static final String TAG="YInAppActivity";
    // IN-APP PURCHASING
    public IabHelper mHelper;
    /**
     * Stays null until Amazon setup runs in startInAppHelper; buyConsumable's Amazon branch checks
     * for null to decide whether setup must run first.
     */
    private AmazonIAPManager amazonIAPManager;
    /**
     * Index into purchases, set from YInAppItem.id or by setCurrentItemSKU. The inventory listener
     * reads it when an async result arrives, so it must still point at the bought item by then.
     */
    public int currentPurchase; //int: Selected Item index
	public static final String PREFS_NAME = "PFAPrefs";
	//SharedPref to keep track of current purchases
	public SharedPreferences settings;
	public long lastUpdateDate = 0;
	public boolean showUpdate = true;
	public int displayRateUs = 0;
	public int maxDisplayRate = 10;
	public boolean askForRating = true;
    /**
     * buyConsumable sets currentPurchase from YInAppItem.id and then indexes this list with it, so
     * each item's id must equal its position here.
     */
    public ArrayList<YInAppPurchase> purchases =  new ArrayList<YInAppPurchase>();
    /**
     * Must be set by the subclass before either sendAnalytics overload runs while online.
     */
    public FirebaseAnalytics mFirebaseAnalytics;
    public boolean creating=true;
    protected String base64EncodedPublicKey = "";

    private String alert_error = "An error has occurred";
	/**
	 * Only true is ever stored, and owned is judged by the key being present, so a SKU counts as
	 * owned once it has been added.
	 */
	public HashMap<String, Boolean> purchaseInventory = new HashMap<String, Boolean>();
    /**
     * Saved only on the offline path, so that buyConsumable's Amazon branch can rerun it after a
     * later setup.
     */
    private Runnable inAppSetupCallback;
//---------------- Abstract -----------------------------
    public abstract void showDonatePane();
    public abstract boolean isFullPremium();
//--------------------------------------------------
    public void startInAppHelper(Runnable runnable) {
        // Offline, no store is contacted. Ownership then comes only from the SKUs persisted by
        // earlier addPurchaseToInventory calls.
        if(Util.isConnectedToInternet(this)) {
            // store: 0 = Google Play, 1 = Amazon Appstore
            switch (0){
                case 0:
                    mHelper = new IabHelper(this, base64EncodedPublicKey);
                    // The callback runs only when setup succeeds. On failure the user sees a toast
                    // and the runnable is never called.
                    mHelper.startSetup(result -> {
                        if (!result.isSuccess()) {
                            alert("In-app Billing setup failed");
                        } else {
                            // Drops only the persisted list. The in-memory map stays, and the next
                            // addPurchaseToInventory rewrites the list from every key in the map.
                            getSharedPreferences(PREFS_NAME, 0).edit().remove("USER_SETTINGS").apply();
                            runnable.run();
                        }
                    });
                    break;
                case 1:
                    amazonIAPManager = new AmazonIAPManager(this);
                    AmazonPurchasingListener purchasingListener = new AmazonPurchasingListener(amazonIAPManager);
                    purchasingListener.setOnFirstPurchaseUpdateReceived(runnable); //get inventory
                    Log.d(TAG, "onCreate: registering PurchasingListener");
                    PurchasingService.registerListener(this.getApplicationContext(), purchasingListener);
                    Log.d(TAG, "SDK_VERSION:" + PurchasingService.SDK_VERSION);
                    // Passing true asks the Amazon SDK for the full purchase history, so the
                    // listener's first update can fill the inventory before the runnable runs.
                    PurchasingService.getPurchaseUpdates(true);
                    break;
            }
        }else{
            //if no connection, load the purchases at runtime
            if(!Util.isConnectedToInternet(this)){
                //set the flag in case of future connection
                inAppSetupCallback=runnable;
                purchaseInventory.clear();

                // Splits the string that addPurchaseToInventory stored, so a list saved as "a,b"
                // puts both "a" and "b" into the map.
                String[] pList=settings.getString("USER_SETTINGS","").split(",");
                for(String s:pList){
                    purchaseInventory.put(s, true);
                }
                runnable.run();
            }else{
                runnable.run();
            }
        }
    }

    public IabHelper getIabHelper(){return mHelper;}

    /**
     * Replaces the map reference rather than copying it, so later addPurchaseToInventory calls
     * write into the caller's map.
     */
    public void setInventory(HashMap<String, Boolean> inventory) {
        purchaseInventory = inventory;
    }

    /**
     * Rewrites the whole persisted list from every key in the map, joined with commas, so the
     * offline path in startInAppHelper can split it back.
     */
    public void addPurchaseToInventory(String sku){
        purchaseInventory.put(sku,true);
        settings.edit().putString("USER_SETTINGS",
                Util.join(purchaseInventory.keySet(), ",")).apply();
    }

    public HashMap<String, Boolean> getInventory() {
        return purchaseInventory;
    }


    public void setCurrentPurchase(String str){
        setCurrentItemSKU(str);
    }

    /**
     * Throws when purchases is empty or currentPurchase is out of range.
     */
    public String getCurrentItemSKU(){ return purchases.get(currentPurchase).item.sku;}
    /**
     * When no SKU matches, currentPurchase keeps its previous value, yet the message still names
     * the requested SKU.
     */
    public void setCurrentItemSKU(String SKU){
        for(int i=0; i<purchases.size(); i++){
            if(purchases.get(i).item.sku.equals(SKU)){
                currentPurchase=i;
                break;
            }
        }
        print("Current purchase: "+ SKU);
    }

    public ArrayList<YInAppPurchase> getPurchases(){return purchases;}

    /**
     * Linear scan by SKU; returns null when no item in purchases has that SKU.
     */
    public YInAppItem getItemFromSKU(String sku){
        for(YInAppPurchase p : purchases){
            if(p.item.sku.equals(sku)){
                return p.item;
            }
        }
        return null;
    }

    /**
     * temp is {needs purchase, no error}. An owned item with a good query gives {false,true},
     * which returns true in both modes. A failed query gives {true,false}, which returns false in
     * both modes, so combineError only changes the result for {false,false}.
     */
    public boolean purchased(String ITEM_SKU, boolean combineError){
        boolean[] temp=purchased(ITEM_SKU);
        if(combineError)
            return !temp[0] && temp[1]; //purchased and no error
        else
            return !temp[0]; //purchased, errors ignored
    }
    /**
     * Online, it asks the store synchronously and caches any newly owned SKU. Offline, it answers
     * from purchaseInventory alone. Any exception resets the result to {true,false}, so callers
     * treat the item as not owned.
     */
    public boolean[] purchased(String ITEM_SKU){
	    //[needs purchase, no query error]
        boolean[] ret={true,true};
        //First check what sdk
        switch(0){
            case 0:
                if(Util.isConnectedToInternet(this)) {
                    try {
                        List<String> l = new ArrayList<>();
                        Inventory inv = mHelper.queryInventory(false, l);
                        ret[0] = !inv.hasPurchase(ITEM_SKU);
                        // Writes only SKUs that are not yet cached, so repeat checks of an owned
                        // item don't rewrite the preferences.
                        if (!ret[0] && !purchaseInventory.containsKey(ITEM_SKU)) {
                            addPurchaseToInventory(ITEM_SKU);
                        }
                    } catch (Exception e) {
                        print("queryInventory Error1: " + e.toString());
                        ret[1]=false;
                        ret[0]=true;
                        alert(getString(R.string.alert_error) + e.toString());
                        e.printStackTrace();
                    }
                }else{
                    try {
                        ret[0] = !purchaseInventory.containsKey(ITEM_SKU);
                    } catch(Exception e){
                        print("queryInventory Error2: no Connection+error: "+e.toString());
                        ret[1]=false;
                        ret[0]=true;
                        alert(getString(R.string.alert_verifyconnection));
                        alert(getString(R.string.alert_error) + e.toString());
                        e.printStackTrace();
                    }
                }
                break;
            case 1:
                try {
                    ret[0] = !purchaseInventory.containsKey(ITEM_SKU);
                } catch(Exception e){
                    print("queryInventory Error: "+e.toString());
                    ret[1]=false;
                    ret[0]=true;
                    alert(getString(R.string.alert_error) + e.toString());
                }
                break;
        }
		return ret;
	}

    /**
     * A successful purchase is not consumed here. It starts consumeItem(), whose async inventory
     * query ends in mReceivedInventoryListener.
     */
    public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = (result, purchase) -> {
        if (result.isFailure()) {
            alert("Purchase Failure");
        } else {
            consumeItem();
        }
    };
    // Callback for when a purchase is finished
    public IabHelper.OnIabPurchaseFinishedListener getPurchaseFinishedListener(){
        return mPurchaseFinishedListener;
    }

    public IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener= new IabHelper.QueryInventoryFinishedListener(){
        @Override
        public void onQueryInventoryFinished(IabResult result,Inventory inventory){
            if(result.isFailure()) {
                alert(alert_error);
            }else{
                // Marks the item at currentPurchase as owned and passes its action a receipt that
                // wraps the whole fetched inventory.
                addPurchaseToInventory(purchases.get(currentPurchase).item.sku);
                purchases.get(currentPurchase).action( new YInAppReceipt(inventory));
            }
        }
    };

    public IabHelper.QueryInventoryFinishedListener getQueryInventoryFinishedListener(){
        return mReceivedInventoryListener;
    }

	//Callback when consumption is over
    public IabHelper.OnConsumeFinishedListener mConsumeFinishedListener
            = (purchase, result) -> {
        if (!result.isSuccess()) {
            alert("Consumption result: not Successful!");
        }
    };

	/**
	 * Starts the async inventory query and consumes nothing itself; actual consumption goes
	 * through consumeItem(Purchase).
	 */
	public void consumeItem(){
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }
	
    public void consumeItem(Purchase p) {
        mHelper.consumeAsync(p, mConsumeFinishedListener);
    }
    /**
     * On Amazon, reporting the receipt as FULFILLED plays the role that consumeAsync plays on
     * Google Play.
     */
    public void consumeItem(Receipt r){
        PurchasingService.notifyFulfillment(r.getReceiptId(), FulfillmentResult.FULFILLED);
    }

    /**
     * Picks the receipt field that matches the store: the Google Play purchase is looked up in the
     * wrapped inventory by the item's SKU.
     */
    public void consumeItem(YInAppReceipt receipt, YInAppItem item){
        switch (0) {
            case 0:
                consumeItem(receipt.inventory.getPurchase(item.sku));
                break;
            case 1:
                consumeItem(receipt.amazonReceipt);
                break;
        }

    }

    /**
     * Runs one synchronous inventory query, then starts consumeAsync for each listed item that is
     * owned. The null listener means no per-item result is reported.
     */
    public void consumeAllItems() {
        alert("Consuming all items");
        ArrayList<String> l = new ArrayList<>();
        try {
            Inventory inventory = mHelper.queryInventory(false, l);

            for(YInAppPurchase purchase : purchases){
                print(purchase.item.sku);
                if(inventory.hasPurchase(purchase.item.sku)){
                    mHelper.consumeAsync(inventory.getPurchase(purchase.item.sku), null);
                }else{
                    if(mHelper!=null)mHelper.flagEndAsync();
                }
            }

        } catch (IabException e) {
            alert("Problem consuming all: "+e.toString());
            print(e.toString());
        } catch (Exception ex) {
			alert(ex.toString());
        }
    }

    /**
     * With the selector 0, the Google Play branch runs. An item that is already owned is not
     * bought again; its action gets a receipt straight away.
     */
    public void buyConsumable(final YInAppItem purchase, final String alert_purchasemade) {
        switch (0) {
            case 0:
                currentPurchase=purchase.id;

                if(Util.isConnectedToInternet(this)){
                    List<String> l = new ArrayList<String>();
                    try {
                        Inventory inv = mHelper.queryInventory(false, l);
                        currentPurchase = purchase.id;
                        if (!inv.hasPurchase(purchase.sku)) {
                            if (mHelper != null)
                                mHelper.flagEndAsync();
                            mHelper.launchPurchaseFlow(this, purchase.sku, 10001,
                                    mPurchaseFinishedListener, "mypurchasetoken");
                        } else {
                            // Runs the action on the UI thread, using currentPurchase set just
                            // above, with a receipt built from the inventory that was just
                            // queried.
                            runOnUiThread(() -> {
                                // update the purchase
                                addPurchaseToInventory(purchases.get(currentPurchase).item.sku);
                                purchases.get(currentPurchase).action( new YInAppReceipt(inv));
                            });
                        }
                    } catch (Exception e) {
                    }
                }else {
                    alert(getString(R.string.alert_verifyconnection));
                }
                break;
            case 1:
                currentPurchase=purchase.id;
                if (Util.isConnectedToInternet(this)) {
                    if(amazonIAPManager==null) {
                        // If Amazon setup has not run, the purchase is sent from the setup
                        // callback, after inAppSetupCallback has been rerun.
                        startInAppHelper(()->{
                            inAppSetupCallback.run();
                            PurchasingService.purchase(purchase.sku);
                        });
                    }
                    else
                        PurchasingService.purchase(purchase.sku);
                }else{
                    alert(getString(R.string.alert_verifyconnection));
                }
                break;
        }
    }

    public void setBase64Key(String key){
        base64EncodedPublicKey = key;
    }
	
	public YInAppItem getPurchase(int i) {
		return purchases.get(i).item;
	}
    public YInAppActivity(){}

	
    /**
     * If the toast throws a NullPointerException, it retries once with a fixed non-null message.
     */
    public void alert(String alertMsg){
        try { Toast.makeText(getApplication(), alertMsg, Toast.LENGTH_SHORT).show(); }
        catch (NullPointerException e){
            e.printStackTrace();
            alert("Toast message was NULL");
        }
    }
    /**
     * For callers off the main thread: the toast is posted to the UI thread.
     */
    public void alertOnUIThread(String alertMsg){
        runOnUiThread(()->alert(alertMsg));
    }
    /**
     * posX and posY are offsets from the top-start corner of the screen.
     */
    public void alert(String alertMsg, int posX, int posY){
        Toast t=Toast.makeText(getApplication(), alertMsg, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.TOP|Gravity.START, posX, posY);
        t.show();
    }
    /**
     * A NullPointerException from logging is caught and replaced by a fixed warning line.
     */
    public void print(String print){
        try {
            Log.v(TAG, print);
        }catch (NullPointerException e){
            e.printStackTrace();
            print("WARNING: Print message was NULL");
        }
    }
    /**
     * Always logs to Logcat; the message is also appended through LogWriter only when writeLog is
     * true.
     */
    public void print(String print, boolean writeLog){
        print(print);
        if(writeLog)LogWriter.append(print);
    }
    public void setupAlertError(String str) {
        alert_error = str;
    }

    /**
     * category becomes the Firebase event name, and action and label are sent as string
     * parameters. Nothing is sent while offline.
     */
    public void sendAnalytics(String category,
                              String action,
                              String label){
        if(Util.isConnectedToInternet(this)){
            Bundle params = new Bundle();
            params.putString("action", action);
            params.putString("label", label);
            mFirebaseAnalytics.logEvent(category, params);
        }
    }
    /**
     * Records a standard VIEW_ITEM event whose content type is always "image". Nothing is sent
     * while offline.
     */
    public void sendAnalytics(String name){
        if(Util.isConnectedToInternet(this)){
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        }
    }
    @Override
    protected void onResume(){
        super.onResume();

    }
}
