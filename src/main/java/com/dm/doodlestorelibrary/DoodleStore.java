/*
 * Sells a fixed set of goods through a shared billing data source, tied to one activity. The
 * constructor records the goods and their SKUs. onCreate must run before buy, consumePurchase,
 * getPrice or getBillingReportCode can do anything, because until then the data source is null and
 * those methods return early or report billingReportCode_Null. During a purchase the data source
 * calls the three listener fields in turn: the result goes to the static purchase listener,
 * consumption is either handed to the app or done directly, and a finished consume notifies the
 * matching Goods. onDestroy releases the source, and later calls become no-ops until onCreate runs
 * again.
 */
package com.dm.doodlestorelibrary;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public class DoodleStore {

    public interface InAppBillingStartConsumeListener{
        public void onInAppBillingStartConsume(Purchase purchase);
    }

    public interface PurchaseFinishedListener{
        public void onPurchaseSuccess();
        public void onPurchaseFail(String error);
    }

    int SERVICE_TIMEOUT = -3;
    int FEATURE_NOT_SUPPORTED = -2;
    int SERVICE_DISCONNECTED = -1;

    /**
     * getBillingReportCode returns OK (0) only when a purchase may start, and buy treats any other
     * value as a refusal.
     */
    int OK = 0;
    int USER_CANCELED = 1;
    int SERVICE_UNAVAILABLE = 2;
    int BILLING_UNAVAILABLE = 3;
    int ITEM_UNAVAILABLE = 4;
    int DEVELOPER_ERROR = 5;
    int ERROR = 6;
    int ITEM_ALREADY_OWNED = 7;
    int ITEM_NOT_OWNED = 8;

    /**
     * These local report codes start at 10000, which keeps them apart from the -3 to 8 response
     * codes above when both appear in the same "code=" message.
     */
    int billingReportCode_NotSetup = 10000;
    int billingReportCode_Disconnect = 10001;
    int billingReportCode_CanNotPurchase = 10002;
    int billingReportCode_NoSkuDetails = 10003;
    int billingReportCode_Null = 10004;

    private BillingDataSource billingDataSource;
    private static final String TAG = "DoodleStore";

    Activity activity;

    String base64EncodedPublicKey;
    private Goods[] goodsArray;

    private String[] goodsSkus;
    /**
     * Both listeners are static, so they are shared by every DoodleStore instance and the last
     * setter call wins; null selects the default behaviour in the callbacks below.
     */
    static InAppBillingStartConsumeListener inAppBillingStartConsumeListener;
    static PurchaseFinishedListener purchaseFinishedListener;

    /**
     * Only BillingResponseCode.OK counts as success; any other code, such as a user cancel,
     * reaches onPurchaseFail with the billing debug message. If no listener is set, the result is
     * dropped.
     */
    BillingDataSource.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener =
            new BillingDataSource.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(BillingResult result, List<Purchase> purchases) {
                    if(purchaseFinishedListener!=null){
                        if(result.getResponseCode() == BillingClient.BillingResponseCode.OK){
                            purchaseFinishedListener.onPurchaseSuccess();
                        }else{
                            purchaseFinishedListener.onPurchaseFail(result.getDebugMessage());
                        }
                    }
                }
            };

    /**
     * When the app registers a start-consume listener, consuming is its job and it must call
     * consumePurchase itself; otherwise the purchase is consumed at once.
     */
    BillingDataSource.OnConsumeStartListener onConsumeStartListener =
            new BillingDataSource.OnConsumeStartListener() {
                @Override
                public void onConsumeStart(com.android.billingclient.api.Purchase purchase) {
                    if(inAppBillingStartConsumeListener!=null){
                        inAppBillingStartConsumeListener.onInAppBillingStartConsume(purchase);
                    }else{
                        consumePurchase(purchase);
                    }
                }
            };

    /**
     * Matching uses containment in the purchase's product list, so a purchase that lists several
     * products notifies every Goods whose SKU appears in it, and two Goods sharing a SKU are both
     * notified.
     */
    BillingDataSource.OnConsumeFinishedListener onConsumeFinishedListener =
            new BillingDataSource.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(com.android.billingclient.api.Purchase purchase) {
                    for(Goods mGoods: goodsArray){
                        if(purchase.getProducts().contains(mGoods.getSku())){
                            mGoods.onPurchaseSuccess(purchase);
                        }
                    }
                }
            };

    /**
     * The array is cloned, so later changes to the caller's array don't alter goodsArray;
     * goodsSkus keeps the same order as the goods. A null element throws a NullPointerException
     * when its sku is read.
     */
    public DoodleStore(String base64EncodedPublicKey, Goods... goods){
        this.base64EncodedPublicKey = base64EncodedPublicKey;
        goodsArray = goods.clone();
        goodsSkus = new String[goods.length];
        for (int i=0;i<goods.length;i++){
            goodsSkus[i] = goods[i].sku;
        }
    }

    public static void setInAppBillingStartConsumeListener(InAppBillingStartConsumeListener listener){
        inAppBillingStartConsumeListener = listener;
    }

    public static void setPurchaseFinishedListener(PurchaseFinishedListener listener){
        purchaseFinishedListener = listener;
    }

    /**
     * No toast appears before onCreate has set the activity; any exception from the toast is
     * printed and swallowed so the caller keeps running.
     */
    void alert(String message) {
        try {
            if (activity != null)
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes empty strings for the old SKU and token, and buy forwards them unchanged to
     * launchBillingFlow.
     */
    public void buy(Goods goods) {
        buy(goods, "", "");
    }

    public void buy(Goods goods, String oldSkuString, String oldPurchaseToken){
        // Returns silently before onCreate or after onDestroy, with no toast and no listener call.
        if (billingDataSource == null) return;
        int code = getBillingReportCode(goods);
        // Any refusal stops here with a log line and a toast, for example "code=10003" when the
        // SKU has no details yet; the purchase listener is not called.
        if(code!=0){
            complain("Not support, sorry! code="+code);
            return ;
        }
        Log.i(TAG, "start purchase");
        billingDataSource.launchBillingFlow(activity, goods.getSku(), oldSkuString, oldPurchaseToken);
    }

    void complain(String message) {
        Log.e(TAG, "****Error: " + message);
        alert(message);
    }

    public void consumePurchase(Purchase purchase){
        if (billingDataSource == null) return;
        billingDataSource.doConsumePurchase(purchase);
    }

    /**
     * The checks run in this order: no source gives 10004; an unfinished setup gives whatever code
     * the source reports; missing SKU details give 10003; a SKU that cannot be bought gives 10002;
     * otherwise 0. The SKU is only queried once setup is complete.
     */
    public int getBillingReportCode(Goods goods) {
        if(billingDataSource == null)
            return billingReportCode_Null;
        if(!billingDataSource.IsBillingSetupComplete()){
            return billingDataSource.BillingReportCode();
        }
        if(!billingDataSource.hasSkuDetails(goods.getSku())){
            return billingReportCode_NoSkuDetails;
        }
        if(!billingDataSource.canPurchase(goods.getSku()))
            return billingReportCode_CanNotPurchase;
        return OK;
    }

    public String getPrice(Goods goods) {
        // Returns an empty string before onCreate or after onDestroy.
        if (billingDataSource == null) return "";
        return billingDataSource.getSkuPrice(goods.getSku());
    }

    public void onCreate(Activity act) {
        // The activity is kept for toasts and as the host of the billing flow, while the data
        // source gets the application context.
        activity = act;
        billingDataSource = BillingDataSource.getInstance(act.getApplication(), goodsSkus, null,
                goodsSkus, base64EncodedPublicKey);
        // This wires the three listener fields above, so purchase and consume callbacks only
        // arrive after onCreate.
        billingDataSource.setListener(onIabPurchaseFinishedListener, onConsumeStartListener, onConsumeFinishedListener);
    }

    public void onDestroy() {
        Log.d(TAG, "Destroying DoodleStore");
        if (billingDataSource != null) billingDataSource.destory();
        // Only the source is cleared; the activity reference stays, so alert can still toast
        // afterwards.
        billingDataSource = null;
    }

    public void onResume() {
        if(billingDataSource!=null)
            billingDataSource.resume();
    }

}
