/*
 * Reconciles the product catalog in DataHolder and the local purchase table with what the billing
 * library reports. filterProductsBasedOnStore prunes store entries the store no longer offers and
 * sets a display price, and filterProductsBasedOnStatus drops inactive in-app products.
 * handleRestoredPurchaseInfo rebuilds the purchase table from restored purchases: it deactivates
 * rows, upserts each purchase with an expiry time, posts it to CDS, flags accepted rows as synced,
 * and finally removes inactive rows. The DB helpers each open a fresh MRDBAdapter, make one call
 * and close it, and log instead of throwing; those taking a product id encrypt it with KeyManager
 * first.
 */
package it.gear.mobilereplica.inappmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;

import it.gear.mobilereplica.controller.KeyManager;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.PurchaseInfo;
import it.gear.mobilereplica.model.StoreInfo;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.wki.edicolapro.R;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Only static methods; the catalog it edits is the shared DataHolder.mEdicolaProducts list.
 */
public class InappController {

    /**
     * Edits DataHolder.mEdicolaProducts in place, removing store infos and products only through
     * their iterators so the loops stay valid. Any exception ends the whole pass and is only
     * logged, leaving the catalog partly filtered.
     */
    public static void filterProductsBasedOnStore(List<SkuDetails> skuDetails,List<InappPurchase> purchases) {
        try {

            if (DataHolder.mEdicolaProducts != null) {
                Iterator<Product> itProduct = DataHolder.mEdicolaProducts.iterator();
                while (itProduct.hasNext()) {
                    Product product = itProduct.next();

                    // Because && binds tighter than ||, this reads as (inapp and not active) or
                    // (subscription with a non-empty store list); active inapp products and
                    // subscriptions without store infos are left untouched.
                    if (product.getType().equals("inapp") && !product.getStatus().equals("active") || (product.getType().equalsIgnoreCase("subscription") && product.getStoreInfos() != null && product.getStoreInfos().size() > 0)) {
                        Iterator<StoreInfo> itStoreInfo = product.getStoreInfos().iterator();
                        // Tracks the shortest matched plan so the product shows its price; e.g. a
                        // 30-day plan at 4,99 and a 365-day plan at 39,99 leave lowestSubDuration
                        // 30 and the price 4,99, shown later as 4.99.
                        int lowestSubDuration = Integer.MAX_VALUE;
                        String lowestSubDurProdPrice="";
                        while (itStoreInfo.hasNext()) {
                            StoreInfo storeInfo = itStoreInfo.next();
                            boolean bFound = true;

                            //check if this product is already purchased
                            if(purchases!=null&&purchases.size()>0) {
                                // A store info whose id equals any purchased SKU (case-sensitive
                                // here, unlike the SKU match below) is kept as is: it is not
                                // priced, not removed and not counted for the lowest duration.
                                boolean bPurchasedProd=false;
                                Iterator<InappPurchase> itPurchase = purchases.iterator();
                                while (itPurchase.hasNext()) {
                                    InappPurchase purchase = itPurchase.next();
                                    if(purchase.getSku().equals(storeInfo.getStoreProductId())){
                                        Log.e(PurchaseManager.TAG,"Should not happen seems the CDS is not updated with "+purchase.getSku());
                                        bPurchasedProd=true;
                                    }
                                }
                                //if product is purchased no need to check the other info just go for the next store info.
                                if(bPurchasedProd)
                                    continue;
                            }


                            // With SKU details present, a store info survives only if some
                            // SkuDetails matches its id ignoring case; with none at all, every
                            // store info not skipped as purchased is removed.
                            if (skuDetails != null && skuDetails.size() > 0) {
                                bFound = false;
                                for (int i = 0; i < skuDetails.size(); i++) {
                                    if (skuDetails.get(i).getSku().equalsIgnoreCase(storeInfo.getStoreProductId())) {
                                        storeInfo.setStorePrice(skuDetails.get(i).getPrice());
                                        storeInfo.setStoreDetails(skuDetails.get(i));
                                        // Strict < means that on equal durations the first matched
                                        // store info's price is kept.
                                        if(storeInfo.getSubscriptionDays()<lowestSubDuration){
                                            lowestSubDuration=storeInfo.getSubscriptionDays();
                                            lowestSubDurProdPrice=skuDetails.get(i).getPrice();
                                        }
                                        bFound = true;
                                        break;
                                    }
                                }
                                if(!bFound) {
                                    itStoreInfo.remove();
                                    Log.e(PurchaseManager.TAG,"remove Product Id = "+storeInfo.getStoreProductId());
                                }

                            } else {
                                itStoreInfo.remove();
                                Log.e(PurchaseManager.TAG,"remove Product Id = "+storeInfo.getStoreProductId());
                            }
                        }
                        // A product left with no store infos is dropped from the catalog. If every
                        // remaining store info was skipped as purchased, the price is still "" and
                        // the product shows an empty price.
                        if(product.getStoreInfos().size()==0)
                            itProduct.remove();
                        else{
                            //replace ',' with '.' in the price to show
                            lowestSubDurProdPrice=lowestSubDurProdPrice.replace(",",".");
                            product.setPriceToShow(lowestSubDurProdPrice);
                        }
                    }
                }
            }
        }
        catch (Exception ex){
            Log.e(PurchaseManager.TAG, ex.getMessage());
        }
    }


    //  remove inapp products that are not active
    public static boolean filterProductsBasedOnStatus(){
        // Becomes true on the first removal; an exception stops the pass and returns what was
        // found so far.
        boolean bInactiveProdRemoved=false;
        try {
            if (DataHolder.mEdicolaProducts != null) {
                Iterator<Product> itProduct = DataHolder.mEdicolaProducts.iterator();
                while (itProduct.hasNext()) {
                    Product product = itProduct.next();
                    // Type is compared ignoring case, but status must equal "active" exactly.
                    if(product.getType().equalsIgnoreCase("inapp")&& !product.getStatus().equals("active")) {
                        itProduct.remove();
                        bInactiveProdRemoved=true;
                    }
                }

            }
        }
        catch (Exception ex){
            Log.e(PurchaseManager.TAG, ex.getMessage());
        }
        return bInactiveProdRemoved;
    }


    /**
     * Returns true when any duration came only from the server list or CDS accepted any purchase.
     * Rows are deactivated before the restored purchases are written, and removal runs only after
     * all writes; an exception in any iteration skips the remaining purchases and the final
     * removal.
     */
    public static boolean handleRestoredPurchaseInfo(Context context,List<InappPurchase> purchases){
        boolean shouldRefreshData=false;
        try {
            //inactivate the existing purchases in DB
            deactivatePurchaseInfo(context);
            //save purchases to DB
            for (int i = 0; purchases != null && i < purchases.size(); i++) {
                InappPurchase inappPurchase = purchases.get(i);
                Log.d(PurchaseManager.TAG, "purchase -- " + inappPurchase.getOriginalJson());
                // The stored and sent receipt always carries an orderId, filled in if the store
                // JSON lacks one.
                String purchaseReceipt=getTestPurchaseReceipt(context,inappPurchase.getOriginalJson());

                if(inappPurchase.getItemType().equalsIgnoreCase("subs")){
                    long expTime=0;
                    // Expiry is purchase time plus the duration in milliseconds; e.g. 30 days adds
                    // 30 × 86,400,000 = 2,592,000,000 ms. With no duration in the DB or the server
                    // list, expTime and subDuration stay 0.
                    int subDuration = getSubscriptionDuration(context,inappPurchase.getSku());
                    if(subDuration >0)
                        expTime = inappPurchase.getPurchaseTime() + TimeUnit.MILLISECONDS.convert(subDuration, TimeUnit.DAYS);
                    else{
                        //no subscription duration in DB, look it up in the server list ("productId§days")
                        if(DataHolder.mServerProdIdsDur!=null){
                            for(int idx=0;idx<DataHolder.mServerProdIdsDur.size();idx++){
                                String prodStr=DataHolder.mServerProdIdsDur.get(idx);
                                // Each entry is split at its first "§"; an entry without it makes
                                // indexOf return -1, substring throws, and the outer catch ends
                                // the restore.
                                if(prodStr.substring(0,prodStr.indexOf("§")).equalsIgnoreCase(inappPurchase.getSku())){
                                    subDuration=Integer.parseInt(prodStr.substring(prodStr.indexOf("§")+1));
                                    expTime = inappPurchase.getPurchaseTime() + TimeUnit.MILLISECONDS.convert(subDuration, TimeUnit.DAYS);
                                    // A duration known only from the server list marks the data
                                    // for refresh.
                                    shouldRefreshData=true;
                                    break;
                                }
                            }
                        }

                    }
                    updatePurchaseInfo(context,inappPurchase.getSku(), purchaseReceipt,inappPurchase.getPurchaseTime(),expTime,subDuration);
                }
                else if(inappPurchase.getItemType().equalsIgnoreCase("inapp")){
                    // In-app items carry no times or duration, so they are stored with zero
                    // values, which become epoch dates.
                    updatePurchaseInfo(context,inappPurchase.getSku(), purchaseReceipt,0,0,0);
                }


                // Send Purchase Info to CDS
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    // Fills the R.string.purchase format with app version, app id, URL-encoded
                    // user and password, the stored CDS user id (-1 if none) and token, the Base64
                    // receipt and the SKU.
                    String inappProductKey = context.getString(R.string.purchase, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, DataHolder.mAppId, URLEncoder.encode(DataHolder.mUser, "utf-8"), URLEncoder.encode(DataHolder.mPassword, "utf-8"), "" + pref.getInt("CDS_USER_ID", -1), URLEncoder.encode(pref.getString("CDS_USER_TOKEN", ""), "utf-8"), Base64.encode(purchaseReceipt.getBytes()), inappPurchase.getSku());
                    if(MobileReplicaController.getNewInstance().sendPurchaseInfoToCds(context, inappProductKey)) {
                        // Only a send reported as successful flags the row synced, which
                        // PurchaseManager requires before acknowledging the purchase.
                        FlagRecordAsSynchronized(context, inappPurchase.getSku());//set the record as synced
                        shouldRefreshData=true;
                    }

            }
            //remove inactive purchases
            removeInactivePurchases(context);
        }
        catch (Exception ex){
            Log.e(PurchaseManager.TAG, ex.getMessage());
        }
        return shouldRefreshData;
    }


    //fills in a missing orderId in the purchase receipt, from the DB or a generated one
    public static String getTestPurchaseReceipt(Context context,String purchaseReceipt){

        // If orderId is missing or null, it comes from the stored order number for the productId,
        // else from a fixed prefix plus purchaseTime. The receipt comes back unchanged when
        // orderId is present or the JSON fails to parse.
        try {
            JSONObject jsonPurchase = new JSONObject(purchaseReceipt);
            if (jsonPurchase.isNull("orderId")) {
                String orderId=InappController.getPurchaseOrderNumber(context,jsonPurchase.getString("productId"));
                if(StringUtils.isNotEmpty(orderId))
                    jsonPurchase.put("orderId", orderId);
                else
                    jsonPurchase.put("orderId", "123456789." + jsonPurchase.getInt("purchaseTime"));
                purchaseReceipt = jsonPurchase.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return purchaseReceipt;
    }

    /**
     * Both product id and receipt are encrypted before storage; millisecond times become Date
     * values, so 0 maps to the epoch.
     */
    public static void updatePurchaseInfo(Context context,String productId,String originalJson,long purchaseTime,long expiryTime,int subDuration){
        try {
            MRDBAdapter mrDBAdapter = new MRDBAdapter();
            if(mrDBAdapter.createOrOpenDB(context)!=null) {
                mrDBAdapter.insertUpdatePurchaseInfo(KeyManager.getInstance(context).encrypt(context,productId), KeyManager.getInstance(context).encrypt(context,originalJson),new Date(purchaseTime),new Date(expiryTime),subDuration);
                mrDBAdapter.close();
            }
        }
        catch (Exception ex){
            Log.e(PurchaseManager.TAG, ex.getMessage());
        }
    }

    /**
     * Called by handleRestoredPurchaseInfo before any restored purchase is written.
     */
    private static void deactivatePurchaseInfo(Context context){
        try {
            MRDBAdapter mrDBAdapter = new MRDBAdapter();
            if(mrDBAdapter.createOrOpenDB(context)!=null) {
                mrDBAdapter.deactivatePurchaseInfo();
                mrDBAdapter.close();
            }
        }
        catch (Exception ex){
            Log.e(PurchaseManager.TAG, ex.getMessage());
        }
    }

    public static void removeInactivePurchases(Context context){
        try {
            MRDBAdapter mrDBAdapter = new MRDBAdapter();
            if(mrDBAdapter.createOrOpenDB(context)!=null) {
                mrDBAdapter.removeInactivePurchases();
                mrDBAdapter.close();
            }
        } catch (Exception ex){
            Log.e(PurchaseManager.TAG, ex.getMessage());
        }
    }

    /**
     * False when the DB cannot be opened or any call fails, so an unreadable flag counts as not
     * synced.
     */
    public static boolean isPurchaseSynced(Context context,String productId){
        boolean bSynced=false;
        try {
            MRDBAdapter mrDBAdapter = new MRDBAdapter();
            if(mrDBAdapter.createOrOpenDB(context)!=null) {
                bSynced=mrDBAdapter.isPurchaseSynced(KeyManager.getInstance(context).encrypt(context,productId));
                mrDBAdapter.close();
            }
        }
        catch (Exception e){e.printStackTrace();}
        return bSynced;
    }

    /**
     * Returns 0 on failure, which handleRestoredPurchaseInfo treats as an unknown duration and
     * falls back to the server list.
     */
    public static int getSubscriptionDuration(Context context,String productId){
        int duration=0;
        try {
            MRDBAdapter mrDBAdapter = new MRDBAdapter();
            if(mrDBAdapter.createOrOpenDB(context)!=null) {
                duration=mrDBAdapter.getSubscriptionDuration(KeyManager.getInstance(context).encrypt(context,productId));
                mrDBAdapter.close();
            }
        }
        catch (Exception e){e.printStackTrace();}
        return duration;
    }

    /**
     * Returns null on failure or no match; getTestPurchaseReceipt then builds an orderId.
     */
    public static String getPurchaseOrderNumber(Context context,String productId){
        String orderNumber=null;
        try {
            MRDBAdapter mrDBAdapter = new MRDBAdapter();
            if(mrDBAdapter.createOrOpenDB(context)!=null) {
                orderNumber=mrDBAdapter.getPurchaseOrderNumber(context,KeyManager.getInstance(context).encrypt(context,productId));
                mrDBAdapter.close();
            }
        }
        catch (Exception e){e.printStackTrace();}
        return orderNumber;
    }

    /**
     * Returns null, not an empty list, when the DB cannot be opened or the query fails.
     */
    public static List<PurchaseInfo> queryPurchaseInfo(Context context){
        try {
            MRDBAdapter mrDBAdapter = new MRDBAdapter();
            if(mrDBAdapter.createOrOpenDB(context)!=null) {
                List<PurchaseInfo> purchases=mrDBAdapter.queryPurchaseInfo(context);
                mrDBAdapter.close();
                return purchases;
            }
        } catch (Exception ex){
            Log.e(PurchaseManager.TAG, ex.getMessage());
        }
        return null;
    }

    /**
     * Called only after CDS accepts a purchase; the encrypted id must match the one written by
     * updatePurchaseInfo.
     */
    public static void FlagRecordAsSynchronized(Context context,String productId){
        try {
            MRDBAdapter mrDBAdapter = new MRDBAdapter();
            if(mrDBAdapter.createOrOpenDB(context)!=null) {
                mrDBAdapter.FlagRecordAsSynchronized(KeyManager.getInstance(context).encrypt(context,productId));
                mrDBAdapter.close();
            }
        } catch (Exception ex){
            Log.e(PurchaseManager.TAG, ex.getMessage());
        }
    }

}
