/*
 * Loads the issues of one edicola product through MobileReplicaController.getEdioclaLevel2Issues
 * and, on success, asks the EdicolaFragment to refresh its detail view. onPreExecute shows a
 * cancelable spinner and, when offline, cancels the task and shows a connectivity message. It also
 * sets connectivityDialogShown so that onPostExecute returns without a second message. call
 * returns the controller's string: empty means success, and any other text is shown to the user as
 * the error.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.fragments.EdicolaFragment;
import it.gear.mobilereplica.model.Product;
import it.gear.wki.edicolapro.R;

import java.lang.ref.WeakReference;

/**
 * 
 * This class represents a background job responsible of getting information about an item of the edicola
 *
 */
public class LoadEdicolaLevel2Task extends BackgroundTask<Void, String> {

    private final Product product;
    private final WeakReference<Context> mWeakContext;
    private final EdicolaFragment edicola;
    private final ProgressDialog progressDialog;
    /**
     * Set in onPreExecute or onPostExecute once the offline message is shown, so that it appears
     * only once.
     */
    private boolean connectivityDialogShown;

    public LoadEdicolaLevel2Task(Context context, Product product, EdicolaFragment edicola) {

        this.product = product;
        this.edicola = edicola;
        this.connectivityDialogShown = false;
        mWeakContext = new WeakReference<Context>(context);

        // The ProgressDialog is built here with the context passed in, while later steps read the
        // context through the weak reference.
        progressDialog = new ProgressDialog(context) {
            @Override
            public void onBackPressed() {
                // back button pressed: cancel the dialog
                cancel();
                // The unqualified cancel() above resolves to the dialog's own method, not the
                // task's, so a back press closes the dialog and leaves the task running.
                super.onBackPressed();
            }
        };
    }

    @Override
    public void onPreExecute() {

        Context context = mWeakContext.get();
        if (context == null)
            return;

        try {

            progressDialog.setMessage(context.getString(R.string.loading_wait_message));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.show();

            if (!SettingsController.isOnline(context)) {
                progressDialog.dismiss();
                cancel();

                this.connectivityDialogShown = true;
                new MobileReplicaDialog(context, context.getString(R.string.connectivity_error_message))
                        .show();
            }
        } catch (Throwable e1) {
            new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
        }
    }

    @Override
    public String call() {

        Context context = mWeakContext.get();
        if (context == null) {
            // Non-empty, so it is never taken for success.
            return "ERROR";
        }

        return MobileReplicaController.getNewInstance().getEdioclaLevel2Issues(context, product);
    }

    @Override
    public void onPostExecute(String result) {

        Context context = mWeakContext.get();
        if (context == null) {
            return;
        }

        try {

            if (connectivityDialogShown) {
                return;
            }

            // Connectivity is checked again after the work, so a connection lost during the load
            // shows the connectivity message in place of the result.
            if (!SettingsController.isOnline(context)) {

                connectivityDialogShown = true;

                progressDialog.dismiss();

                new MobileReplicaDialog(context, context.getString(R.string.connectivity_error_message))
                        .show();
            } else {

                if (!result.equals("")) {

                    progressDialog.dismiss();

                    // The controller's non-empty result is itself the text shown in the dialog.
                    new MobileReplicaDialog(context, result).show();

                } else {
                    // The fragment is updated before the spinner is dismissed.
                    edicola.updateDetailDataToShow();
                    progressDialog.dismiss();
                }
            }
        } catch (Throwable e) {
            // No fallback dialog is shown when the activity is already finishing.
            if (!((Activity) context).isFinishing()) {
                new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
            }
        }
    }
}
