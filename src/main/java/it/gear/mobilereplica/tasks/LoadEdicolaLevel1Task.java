package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.controller.TokenController;
import it.gear.mobilereplica.inappmanager.InappController;
import it.gear.mobilereplica.inappmanager.PurchaseManager;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.wki.edicolapro.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 
 * This class represents a background job responsible of refreshing the edicola
 *
 */
public class LoadEdicolaLevel1Task extends BackgroundTask<Void, String> {

    private MobileReplicaController mController;
    private final ProgressDialog progressDialog;
    private final WeakReference<Context> mWeakContext;
    private final Callbacks.EdicolaListener reloadEdicolaCallback;
    private final boolean mAppLaunch;
    private boolean connectivityDialogShown;
    private volatile boolean refreshEdicola = false;

    public LoadEdicolaLevel1Task(Context context, Callbacks.EdicolaListener callback, boolean appLaunch) {

        this.mAppLaunch = appLaunch;
        this.connectivityDialogShown = false;
        mWeakContext = new WeakReference<Context>(context);
        reloadEdicolaCallback = callback;

        // Back on the progress dialog cancels the task before the normal dialog handling, which in
        // turn fires the cancel listener below.
        progressDialog = new ProgressDialog(context) {
            @Override
            public void onBackPressed() {
                // back button pressed: cancel the dialog
                cancel();
                super.onBackPressed();
            }
        };

        // On cancel the splash is closed, and a callback owner is told the edicola is empty only
        // if no products were loaded earlier.
        progressDialog.setOnCancelListener(dialog -> {

            cancel();
            context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));

            if (callback != null) {
                if (DataHolder.mEdicolaProducts == null || DataHolder.mEdicolaProducts.isEmpty()) {
                    callback.showErrorInEdicola(context.getString(R.string.edicola_empty_warning));
                }
            }
        });
    }

    @Override
    public void onPreExecute() {

        Context context = mWeakContext.get();
        if (context == null) {
            return;
        }

        try {

            progressDialog.setMessage(context.getString(R.string.login_wait_message));
            progressDialog.setIndeterminate(true);

            // The dialog is skipped once when the flag was cleared, and then the flag is set again
            // so every later refresh shows it.
            if (DataHolder.isShowDialogRefresh()) {
                progressDialog.show();
            }

            DataHolder.setShowDialogRefresh(true);

            if (!SettingsController.isOnline(context)) {
                progressDialog.dismiss();
                connectivityDialogShown = true;
                // The error is shown here and the flag stops onPostExecute from showing a second
                // one.
                handleNoConnection(context);
                
                cancel();
            }

        } catch (Exception e) {
            cancel();
            new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
        }

    }

    @Override
    public String call() {

        Context context = mWeakContext.get();
        if (context == null) {
            return "ERROR";
        }

        String errorMsg = null;
        try {

            mController = MobileReplicaController.getNewInstance();

            // -1 means the session could not be renewed; the second argument is true only when a
            // reload callback exists.
            if (TokenController.validateAccessToken(context, reloadEdicolaCallback != null) == -1) {
                return context.getString(R.string.renew_user_session);
            }

            // The loop runs again only when restored purchases change the edicola, so the product
            // list is read again after they are applied.
            do {

                // Reset at the start of each pass, so only the current pass's restore result can
                // trigger another loop.
                refreshEdicola = false;
                DataHolder.mShowGoogleError = false;
                errorMsg = mController.getEdioclaLevel1Products(context, DataHolder.mUser);

                // A non-empty message from the controller is an error and is returned without
                // ordering or downloads.
                if (!errorMsg.equals("")) {
                    return errorMsg;
                }

                //in-app purchase is enabled
                if (context.getResources().getBoolean(R.bool.enable_inapp_purchase)) {

                    // The store answers later, on another thread; the loop waits for that answer
                    // before it reads the flag, at most ten seconds, as a failed purchase query
                    // never answers.
                    CountDownLatch storeAnswered = new CountDownLatch(1);
                    // query in-app products from the store
                    PurchaseManager.getInstance().queryStoreProducts(context, DataHolder.mServerProductIds, ((success, serverProducts, storeProducts) -> {

                        try {

                            if (success) {

                                //filter products based on store
                                InappController.filterProductsBasedOnStore(serverProducts, storeProducts);

                                //handle store purchases
                                ExecutorService executor = Executors.newSingleThreadExecutor();
                                // Written from a worker thread and read by the loop condition
                                // once this callback has returned, so only a restore that takes
                                // longer than the one-second wait is missed.
                                executor.execute( () -> refreshEdicola = InappController.handleRestoredPurchaseInfo(context, storeProducts));
                                // After shutdown, awaitTermination returns as soon as the restore
                                // has finished, and the executor's thread ends.
                                executor.shutdown();
                                executor.awaitTermination(1000, TimeUnit.MILLISECONDS);

                            } else if (InappController.filterProductsBasedOnStatus()) {
                                //0 products in edicola
                                if (DataHolder.mEdicolaProducts.size() == 0) {
                                    DataHolder.mShowGoogleError = true;
                                }
                            }

                        } catch (Exception e) {
                            Log.e("---In-app---", "onQueryStoreFinished exception: " + e.getMessage());
                        }
                        storeAnswered.countDown();
                    }));
                    storeAnswered.await(10, TimeUnit.SECONDS);
                }

            } while (refreshEdicola);
            // if refreshEdicola is true, it means edicola panel is changed, so retrieve latest list again

            //replicate the last order choosen by the user on the edicola if the appropriate option is enabled
            int currentOrderType = DataHolder.currentOrder;

            if (context.getResources().getBoolean(R.bool.save_last_oder)) {

                SharedPreferences sharePreferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                // 4 is the default order type used when no order has been saved yet.
                currentOrderType = sharePreferences.getInt("OrderType", MRConstants.ORDER_BY_DATE);
            }

            DataHolder.currentOrder = currentOrderType;

            // The products are ordered even when the saved option is off, using the current
            // in-memory order.
            DataHolder.mEdicolaProducts = mController.orderProducts(context, DataHolder.mEdicolaProducts, currentOrderType);
            
            if (mAppLaunch) {

                mController.downloadLatestIssues(context);
            }

        } catch (Exception e) {
            // A failure is reported as an error, even after the product list was read.
            e.printStackTrace();
            errorMsg = context.getString(R.string.operation_error);

        } 

        return errorMsg;
    }

    @Override
    public void onPostExecute(String result) {

        Context context = mWeakContext.get();
        if (context == null) {
            return;
        }

        try {
            
            // Languages are loaded only once, while the map is still empty.
            if (context.getResources().getBoolean(R.bool.support_multi_language_docs) && DataHolder.mLanguagesMap.size() == 0) {
                mController.loadLanguages(context);
            }

            progressDialog.dismiss();

            // The offline error was already shown in onPreExecute.
            if (this.connectivityDialogShown) {
                return;
            }

            //edicola panel has been loaded but there is no connection, so an overlay dialog is shown
            if (!SettingsController.isOnline(context)) {

                handleNoConnection(context);

            } else {

                // user products retrieved without errors
                if (result.equals("")) {

                    //close splash view
                    context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));

                    // With no callback this is the start-up flow, which opens the main activity;
                    // otherwise the host screen refreshes itself.
                    if (this.reloadEdicolaCallback == null) {

                        //show edicola panel
                        Intent intent = new Intent(context.getString(R.string.main_activity_action));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // CLEAR_TOP collapses any existing main activity instance instead of
                        // stacking a new one.
                        context.startActivity(intent);

                    } else {
                        this.reloadEdicolaCallback.onEdicolaLoaded();
                    }

                } else {
                    // edicola panel has been loaded but there is an error in login, so an overlay dialog is shown

                    handleLoginError(context, result);
                }
            }

        } catch (Exception e) {
            if (!((Activity) context).isFinishing()) {
                new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
            }
        }
    }

    private void handleNoConnection(Context context) {

        if (this.reloadEdicolaCallback == null) {

            // Confirming the dialog falls back to the shelf; cancelling it only closes the splash.
            View.OnClickListener listener = view -> MobileReplicaController.getNewInstance().goToScaffale(context);

            MobileReplicaDialog verifyLoginDialog = new MobileReplicaDialog(context, context.getString(R.string.connection_problem_message), context.getString(R.string.button_ok), listener);

            verifyLoginDialog.setOnCancelListener(dialog -> context.sendBroadcast(new Intent("CLOSE_ACTIVITY")));

            verifyLoginDialog.show();

        } else {

            reloadEdicolaCallback.showErrorInEdicola(context.getString(R.string.connection_problem_message));
        }
    }

    private void handleLoginError(Context context, String error) {

        if (this.reloadEdicolaCallback == null) {

            //show error dialog
            View.OnClickListener listener = view -> MobileReplicaController.getNewInstance().goToScaffale(context);

            MobileReplicaDialog dialog = new MobileReplicaDialog(context, error, context.getString(R.string.button_ok),
                    listener);

            dialog.setOnCancelListener( dialogInterface -> context.sendBroadcast(new Intent("CLOSE_ACTIVITY")));

            dialog.show();

        } else {

            reloadEdicolaCallback.showErrorInEdicola(error);
        }
    }
}
