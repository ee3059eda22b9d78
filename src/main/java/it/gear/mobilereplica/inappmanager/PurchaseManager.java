/*
 * Wraps one shared BillingClient for subscriptions. initializeBilling builds the client with this
 * object as purchase listener and connects, retrying one second after any disconnect;
 * billingConnected holds the last setup result and gates queries, launches and acknowledgements.
 * queryStoreProducts fetches subscription details, then owned subscriptions, acknowledging
 * purchased ones already synced via InappController, and hands both lists to the caller.
 * launchBillingFlow records the SKU and listener that onPurchasesUpdated later uses to report
 * success, pending, cancel or error. initializeBilling must run before queries or launches, and
 * onDestroy drops the client.
 */
package it.gear.mobilereplica.inappmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

public final class PurchaseManager implements PurchasesUpdatedListener {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile PurchaseManager INSTANCE;
    /**
     * Static so the static onDestroy can end it; every caller shares this one client.
     */
    private static BillingClient billingClient;
    private PurchaseProcedureListener purchaseProcedureListener;
    /**
     * Set only when setup finishes; a disconnect or onDestroy leaves it unchanged.
     */
    public static boolean billingConnected;
    public static String billingError;
    public static final String TAG = "---In-app---";
    /**
     * SKU of the last launched flow, reported with pending and failed results, which carry no
     * purchase SKU of their own.
     */
    private static String mToBePurchased;

    public interface QueryStoreFinishedListener {
        void onQueryStoreFinished(boolean queryStoreSuccess, List<SkuDetails> skuDetailsList,List<InappPurchase> purchases);
    }

    public interface PurchaseProcedureListener {
        void onPurchaseFlowFinished(PurchaseStatus purchaseStatus, String billingError, String originalJson,String prodIdOrSku,long purchaseTime);
    }




    public enum PurchaseStatus {
        SUCCESS,
        USER_CANCELED,
        ERROR,
        PENDING
    }

    /**
     * The unlocked first check avoids synchronizing after creation; the second check inside the
     * lock stops two threads from both creating an instance.
     */
    public static PurchaseManager getInstance() {

        if (INSTANCE == null) {
            synchronized (PurchaseManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PurchaseManager();
                }
            }
        }
        return INSTANCE;
    }

    public void initializeBilling(Context context) {
        // Calling again replaces the shared client. Pending purchases are enabled so PENDING
        // states reach onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        startBillingConnection();
    }

    /**
     * Implement PurchasesUpdatedListener interface method to receive purchase updates.
     *
     * @param billingResult is the billing result and may encounter an error
     * @param purchases     are the list of purchases which may be null
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // On OK, purchased items report their JSON, first SKU and time, pending ones the launched
        // SKU and time 0, and other states nothing. OK with a null list falls through to the error
        // branch and is reported as ERROR.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {

            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchaseProcedureListener != null) {
                    purchaseProcedureListener.onPurchaseFlowFinished(PurchaseStatus.SUCCESS, billingResult.getDebugMessage(), purchase.getOriginalJson(),purchase.getSkus().get(0),purchase.getPurchaseTime());
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING && purchaseProcedureListener != null) {
                    purchaseProcedureListener.onPurchaseFlowFinished(PurchaseStatus.PENDING, billingResult.getDebugMessage(), null,mToBePurchased,0);
                }
            }

        } else if (purchaseProcedureListener != null) {
            PurchaseStatus status;

            // Handle any other error codes.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                status = PurchaseStatus.USER_CANCELED;
            } else {
                status = PurchaseStatus.ERROR;
            }

            purchaseProcedureListener.onPurchaseFlowFinished(status, billingResult.getDebugMessage(), null,mToBePurchased,0);
        }
    }

    private void startBillingConnection() {

        // Check to see if already connected
        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {
                /**
                 * This method is invoked when the Billing Client is properly set up.
                 *
                 * @param billingResult is the billing result in response to the finished connection
                 */
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {

                    billingConnected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    billingError = billingResult.getDebugMessage();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.d(TAG, "Billing Service Disconnected");
                    // Retries every second with no limit until the service connects again.
                    new Handler().postDelayed(() -> startBillingConnection(), 1000);
                }
            });
        }
    }

    /**
     * Static and null-safe; afterwards queries and launches see a null client and report failure
     * or do nothing.
     */
    public static void onDestroy() {
        try {
            if (billingClient != null && billingClient.isReady()) {
                billingClient.endConnection();
            }
            billingClient = null;
        } catch (Exception e) {
            Log.d(TAG, "onDestroy exception: " + e.getMessage());
        }
    }

    /**
     * Query Google Play Billing for the details of the given subscription products,
     * then query the existing subscription purchases.
     */
    public void queryStoreProducts(Context context,List<String> skuList, QueryStoreFinishedListener listener) {

        try {
            // Only subscription SKUs are queried. The listener gets false with null lists when not
            // connected, when the query fails, or on an exception.
            if (billingClient != null && billingConnected) {

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        queryPurchases(context,skuDetailsList, listener);
                    } else if (listener != null) {
                        listener.onQueryStoreFinished(false, null, null);
                    }
                });
            } else if (listener != null) {
                listener.onQueryStoreFinished(false, null, null);
            }
        }
        catch(Exception e){
            Log.e(TAG, "queryStoreProducts exception: " + e.getMessage());

            if (listener != null) {
                listener.onQueryStoreFinished(false, null, null);
            }


        }
    }

    private void queryPurchases(Context context,List<SkuDetails> skuDetailsList, QueryStoreFinishedListener listener) {
        // Called to check if we have already purchased the product
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) -> {
            // On a non-OK result only a log is written and the listener is not called.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Stays null, not empty, when the store returns no purchases; the InappController
                // methods accept null.
                List<InappPurchase> inappPurchases=null;
                if (purchases.size() > 0) {
                    inappPurchases=new ArrayList<InappPurchase>();
                    for (Purchase purchase : purchases) {
                        // Pending or other states are left out of the list passed to the listener.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            //the purchase is acknowledged only once it is synced with CDS
                            ProcessPurchase(context, purchase);
                            inappPurchases.add(new InappPurchase(BillingClient.SkuType.SUBS,purchase.getOriginalJson()));
                        }
                    }
                }
                else {
                    Log.i(TAG, "queryPurchases: empty purchase result");
                }
                if (listener != null) {
                    listener.onQueryStoreFinished(true, skuDetailsList, (inappPurchases));
                }

            } else {
                Log.e(TAG, "queryPurchases error: " + billingResult.getDebugMessage());
            }
        });
    }

    private void ProcessPurchase(Context context,Purchase purchase) {
        if(purchase != null) {
            // Acknowledges only unacknowledged purchases whose first SKU is flagged synced in the
            // local DB; an unsynced purchase is acknowledged on a later query after CDS accepts
            // it. The result is only logged.
            if (!purchase.isAcknowledged()&&InappController.isPurchaseSynced(context, purchase.getSkus().get(0))) {
                if (billingClient != null && billingConnected) {
                    //Acknowledge purchase to Google
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        Log.d(TAG, "onAcknowledgePurchaseResponse: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    });
                }
            }
        }
    }

///////////////////////////////////////////////////////////////////////////////
/////  IN-APP PURCHASE
///////////////////////////////////////////////////////////////////////////////


    //This method will launch Google Play's billing flow for purchasing
    //inApp is the selected store product
    public void launchBillingFlow(Activity activity, SkuDetails inApp,PurchaseProcedureListener purchaseProcedureListener) {
        try {
            if (billingClient != null && billingConnected) {

               // SKU and listener are stored before launching because the outcome arrives later in
               // onPurchasesUpdated.
               mToBePurchased= inApp.getSku();
               this.purchaseProcedureListener = purchaseProcedureListener;
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(inApp)
                        .build();
                BillingResult responseCode = billingClient.launchBillingFlow(activity, billingFlowParams);

                // A flow that fails to start is reported at once as ERROR; when not connected,
                // nothing is reported.
                if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK && this.purchaseProcedureListener != null) {
                    purchaseProcedureListener.onPurchaseFlowFinished(PurchaseStatus.ERROR, responseCode.getDebugMessage(), null,inApp.getSku(),0);
                }
            }
        } catch (Exception f) {
            Log.e(TAG, "launchBillingFlow: " + f.getMessage());
        }
    }


}
