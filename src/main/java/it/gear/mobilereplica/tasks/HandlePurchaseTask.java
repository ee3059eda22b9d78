/*
 * Reports an in-app purchase to the CDS by sending its purchase URL, showing a progress dialog
 * while the request runs. onPreExecute opens the dialog on the UI thread, and call() makes the
 * request on the worker thread and returns its Boolean answer. onPostExecute closes the dialog,
 * marks the product's record as synchronized when the answer is true, and passes the answer to the
 * listener. The context is held weakly, and when it is gone each step returns without acting.
 */
package it.gear.mobilereplica.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.inappmanager.InappController;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.wki.edicolapro.R;

import java.lang.ref.WeakReference;

public final class HandlePurchaseTask extends BackgroundTask<Void, Boolean> {

    private final String mProductId;
    private final String mPurchaseUrl;
    private ProgressDialog progressDialog;
    private final Callbacks.PurchasedDataUpdateListener purchasedListener;
    private final WeakReference<Context> mWeakContext;


    public HandlePurchaseTask(Context con, String purchaseUrl, String productId, Callbacks.PurchasedDataUpdateListener purchasedDataUpdateListener) {
        mProductId = productId;
        mPurchaseUrl = purchaseUrl;
        purchasedListener = purchasedDataUpdateListener;
        mWeakContext = new WeakReference<>(con);
    }

    @Override
    public void onPreExecute() {
        Context context = mWeakContext.get();
        if (context == null){
            return ;
        }
        // The dialog is stored so onPostExecute can dismiss it; if the context was gone, it stays
        // null.
        progressDialog = ProgressDialog.show(context, "", context.getString(R.string.inapp_purchase_success), true);
    }


    @Override
    public Boolean call() {
        Context context = mWeakContext.get();
        if (context == null) {
            // A null result means no answer was obtained: either the context was gone or the
            // request threw.
            return null;
        }

        try {
            Log.d("---In-app---", "Handle purchase of ProductId " + mProductId);
            return MobileReplicaController.getNewInstance().sendPurchaseInfoToCds(context, mPurchaseUrl);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }


    @Override
    public void onPostExecute(Boolean result) {
        Context context = mWeakContext.get();
        if (context == null) {
            return;
        }

        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Only a true answer flags the record, so after any other answer the record stays
            // unflagged.
            if (result) {
                InappController.FlagRecordAsSynchronized(context, mProductId);
            }

            if (purchasedListener != null) {
                // The listener gets the raw answer whether or not the record was flagged.
                purchasedListener.onPurchasedDataUpdated(result);
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
