/*
 * Checks a username and password with MobileReplicaController.verifyLogin, then either warns about
 * switching accounts, saves the credentials and notifies the callback, or shows an error.
 * onPreExecute shows a progress dialog, compares the entered credentials with the stored ones to
 * set newAccount, and cancels the task when offline. call returns the controller's result, where
 * empty means success. onPostExecute routes that result, starting LoadEdicolaLevel1Task when
 * goToEdicola is set. DataHolder.sWrongPasswordMode is shared across tasks: it is set when a
 * failed login happens in the edicola flow and cleared on the next success.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.activities.dialogs.LoginDialog;
import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.wki.edicolapro.R;

import java.lang.ref.WeakReference;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * This class represents a background job responsible of verifying credentials entered by the user
 *
 */
public class LoginTask extends BackgroundTask<Void, String> {

    private MaterialDialog progressDialog;
    private final String username;
    private final String password;
    private final WeakReference<Context> mWeakContext;
    private final boolean goToEdicola;
    private final boolean mAppLaunch;
    private final Callbacks.IVerifyLoginCallback loginCallback;
    /**
     * Decided in onPreExecute and read after the login, both on success and when offline, to show
     * the delete-all warning.
     */
    private boolean newAccount;
    private boolean connectivityDialogShown;

    public LoginTask(Context context, String username, String password, Callbacks.IVerifyLoginCallback callback, boolean goToEdicola, boolean appLaunch) {
        mAppLaunch = appLaunch;
        this.password = password;
        this.username = username;
        this.goToEdicola = goToEdicola;
        this.loginCallback = callback;
        this.connectivityDialogShown = false;
        mWeakContext = new WeakReference<>(context);
    }

    @Override
    public void onPreExecute() {

        Context context = mWeakContext.get();
        if (context == null)
            return;

        try {

            progressDialog = new MaterialDialog.Builder(context)
                    .content(R.string.login_wait_message)
                    .progress(true, 0)
                    .show();

            // Index 0 holds the stored username and index 1 the password; the literal string
            // "null" marks a value that was never saved.
            String[] data = MobileReplicaController.getNewInstance().getUserData(context);

            // After a wrong password only the username is compared: stored "userA" and typed
            // "userB" sets newAccount, while "userA" with a new password does not.
            if (DataHolder.sWrongPasswordMode) {
                if (!(data[0].equals("")) && !(data[0].equals("null")) && !username.equals(data[0])) {
                    newAccount = true;
                }
            } else {
                // Otherwise, both values must be saved and both entered fields non-empty, and
                // either field must differ from a non-empty stored value. For example, stored
                // "userA"/"p1" and entered "userA"/"p2" sets newAccount.
                if (!(data[0].equals("null")) && !(data[1].equals("null"))
                        && StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)
                        && ((!(data[0].equals("")) && !username.equals(data[0])) || ((!data[1].equals("")) && !password.equals(data[1])))) {
                    newAccount = true;
                }
            }

            // The offline path still honours newAccount, through handleNoConnection.
            if (!SettingsController.isOnline(context)) {

                progressDialog.dismiss();
                connectivityDialogShown = true;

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
        if (context == null)
            return "ERROR";

        return MobileReplicaController.getNewInstance().verifyLogin(context, username, password);
    }

    @Override
    public void onPostExecute(String result) {

        Context context = mWeakContext.get();
        if (context == null)
            return;

        try {

            // Dismissed before any branch, so every outcome closes the spinner.
            progressDialog.dismiss();

            if (connectivityDialogShown) {
                return;
            }

            //there is no connection, so an overlay dialog is shown
            if (!SettingsController.isOnline(context)) {

                handleNoConnection(context);

            } else {

                if (result.equals("")) {

                    // A retry after a wrong password overwrites the stored credentials, with the
                    // last argument false, unlike the first save below.
                    if(DataHolder.sWrongPasswordMode) {
                        MobileReplicaController.getNewInstance().saveUserData(context, this.username, this.password, false);
                    }
                    DataHolder.sWrongPasswordMode = false;

                    // On an account switch the global user is not updated here; that happens only
                    // if the warning is confirmed.
                    if (newAccount) {
                        handlleNewAccountWarning(context);

                    } else {

                        String[] data = MobileReplicaController.getNewInstance().getUserData(context);
                        String iUsername = data[0];
                        String iPassword = data[1];

                        // user not saved yet, so save username and password
                        if (iUsername.equals("null") && iPassword.equals("null")) {
                            MobileReplicaController.getNewInstance().saveUserData(context, username, password, true);
                        }

                        if (this.loginCallback != null) {
                            this.loginCallback.onLoginVerified(MRConstants.CONNECTED_SUCCESSFULLY);
                        }

                        // Must be set before LoadEdicolaLevel1Task runs, because its call reads
                        // DataHolder.mUser.
                        DataHolder.mUser = this.username;
                        DataHolder.mPassword = this.password;

                        if (goToEdicola) {
                            //show edicola panel
                            BackgroundManager edicolaBackgroundTask = new BackgroundManager();
                            // Passing a null callback makes the edicola task open the main
                            // activity itself instead of reporting to a listener.
                            edicolaBackgroundTask.execute(new LoadEdicolaLevel1Task(context, null, this.mAppLaunch));
                        }
                    }

                } else {
                    //there is an error in login, so an overlay dialog is shown
                    handleLoginError(context);
                }
            }

        } catch (Throwable e1) {
            if (!((Activity) context).isFinishing()) {
                new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
            }
        }
    }

    private void handleNoConnection(Context context) {

        if (newAccount) {
            handlleNewAccountWarning(context);
        } else {
            showNoConnectionError();
        }
    }

    private void handleLoginError(Context context) {

        // With goToEdicola, pressing the button reopens the login dialog. A successful login there
        // clears wrong-password mode and reloads the edicola, while cancelling it goes to the
        // scaffale.
        View.OnClickListener okListener = view -> {

            if (goToEdicola) {

                LoginDialog loginDialog = new LoginDialog();

                loginDialog.createLoginDialog(context, identified -> {

                    DataHolder.sWrongPasswordMode = false;
                    // reload edicola panel after user login
                    BackgroundManager edicolaBackgroundTask = new BackgroundManager();
                    edicolaBackgroundTask.execute(new LoadEdicolaLevel1Task(context, null, mAppLaunch));

                }, true);

                loginDialog.getDialog().setOnCancelListener(dialog -> MobileReplicaController.getNewInstance().goToScaffale(context));
            }

            if (loginCallback != null) {
                loginCallback.onLoginVerified(MRConstants.NOT_AUTHORIZED);
            }
        };

        MobileReplicaDialog verifyLoginDialog = new MobileReplicaDialog(context, context.getString(R.string.dialog_title),
                context.getString(R.string.pref_connection_state_login_failed), context.getString(R.string.login_btn_enter), okListener);

        if (goToEdicola) {

            // Set before the dialog shows, so that the next LoginTask compares only usernames.
            DataHolder.sWrongPasswordMode = true;

            verifyLoginDialog.setOnCancelListener(dialog -> {

                DataHolder.sWrongPasswordMode = true;
                // close splash view
                context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
                MobileReplicaController.getNewInstance().goToScaffale(context);
            });
        }

        verifyLoginDialog.show();
    }

    private void handlleNewAccountWarning(Context context) {

        View.OnClickListener okClickListener = view -> {

            // Confirming the switch deletes all PDFController data before the new credentials are
            // stored.
            PDFController.getInstance().deleteAll(context);
            MobileReplicaController.getNewInstance().saveUserData(context, username, password, false);

            // When offline, the credentials are saved but the session is not switched, and only
            // the connection error is shown.
            if (connectivityDialogShown) {
                showNoConnectionError();
            } else {
                DataHolder.mUser = username;
                DataHolder.mPassword = password;

                // Flags that make the edicola and scaffale rebuild for the new account.
                DataHolder.mShouldReloadEdicola = true;
                MobileReplicaActivity.setShouldResetScaffale(true);

                if (loginCallback != null) {
                    loginCallback.onLoginVerified(MRConstants.CONNECTED_SUCCESSFULLY);
                }
            }
        };

        View.OnClickListener cancelClickListener = view -> {

            if (connectivityDialogShown) {
                showNoConnectionError();
                return;
            }

            if (loginCallback != null) {
                loginCallback.onLoginVerified(4);
            }
        };

        new MobileReplicaDialog(context, context.getResources().getString(R.string.delete_all_warning_message),
                context.getResources().getString(R.string.button_continue), okClickListener, context
                .getResources().getString(R.string.button_cancel), cancelClickListener).show();

    }

    private void showNoConnectionError() {

        // Reads the context again because this also runs later, from click listeners.
        Context context = mWeakContext.get();
        if (context == null)
            return;

        View.OnClickListener listener = view -> {

            if (goToEdicola) {
                MobileReplicaController.getNewInstance().goToScaffale(context);
            }

            if (loginCallback != null) {
                loginCallback.onLoginVerified(MRConstants.NO_CONNECTION);
            }
        };

        MobileReplicaDialog verifyLoginDialog = new MobileReplicaDialog(context, context.getString(R.string.connection_problem_message),
                context.getString(R.string.button_ok), listener);

        // Only the edicola flow closes the splash view when the dialog is cancelled.
        if (goToEdicola) {

            verifyLoginDialog.setOnCancelListener(dialog -> {

                // close splash view
                context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
            });
        }

        verifyLoginDialog.show();
    }
}
