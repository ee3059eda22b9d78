/*
 * Drives the login and logout flow through MaterialDialog forms and MobileReplicaDialog messages.
 * Both entry methods read the stored username and password from MobileReplicaController, where the
 * string "null" marks a missing value. When both are stored, the user gets a logout confirmation
 * instead of a form, unless new credentials are needed; in that case the form opens with the
 * username locked and the password editable. The form checks that neither field is empty, then
 * runs a LoginTask through BackgroundManager. Failures are shown in the form's error text, while
 * success and confirmed logout are reported to the LoginStatusListener. mContext and
 * mLoginStatusListener are stored by createLoginURL or createLoginDialog and used by every later
 * handler, so one of those methods must run first.
 */
package it.gear.mobilereplica.activities.dialogs;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.activities.RegistrationActivity;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.tasks.BackgroundManager;
import it.gear.mobilereplica.tasks.LoginTask;
import it.gear.mobilereplica.tasks.RegistrationProcedureTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.wki.edicolapro.R;

import org.apache.commons.lang.StringUtils;

public class LoginDialog {

    /**
     * Used by every handler and background task after creation; set on each call to a create
     * method.
     */
    private Context                 mContext;
    /**
     * Stays null when only the logout confirmation is shown, so getDialog can return null and
     * dismissLoginDialog checks for it.
     */
    private MaterialDialog          mLoginDialog;
    /**
     * Assigned only when credentials are stored; otherwise it keeps the value set by an earlier
     * call on this same instance.
     */
    private boolean                 mLogout;
    /**
     * Receives true after a successful login and false after a confirmed logout; it is not called
     * when the user cancels.
     */
    private LoginStatusListener     mLoginStatusListener;

    /**
     * @return the mLoginDialog
     */
    public MaterialDialog getDialog() {
        return mLoginDialog;
    }

    /**
     * With no stored credentials, this shows nothing and returns the login label string; otherwise
     * it opens the logout confirmation through createLoginDialog and returns "LOGOUT".
     */
    public String createLoginURL(Context context, LoginStatusListener listener) {

        mContext = context;
        mLoginStatusListener = listener;

        String [] userData = MobileReplicaController.getNewInstance().getUserData(context);
        // userData[0] is the username and userData[1] the password, as the form filling below
        // shows; the array needs at least two elements.
        if(userData[0].equals("null") || userData[1].equals("null")) {
            return context.getString(R.string.one_id_login);
        }
        else {
            createLoginDialog(context, listener, false);
            return "LOGOUT";
        }
    }

    /**
     * Example: stored credentials with needChangeCredentials false sets mLogout to true and shows
     * only the logout confirmation. Stored credentials with true opens the form titled with
     * no_user_text. No stored credentials opens a plain login form with registration and recovery
     * links.
     */
    public void createLoginDialog(Context context, LoginStatusListener listener, boolean needChangeCredentials) {

        // Init variable
        mContext = context;
        mLoginStatusListener = listener;
        boolean isUserAutoLoggedIn = false;

        //Check if it is already logged in
        String [] userData = MobileReplicaController.getNewInstance().getUserData(mContext);
        // A stored user leads to the logout confirmation, except when new credentials are needed:
        // then the form opens with the stored username locked.
        if(!(userData[0].equals("null") || userData[1].equals("null"))) {
            isUserAutoLoggedIn = true;
            mLogout = !needChangeCredentials;
        }

        // If the user is already logged in show a confirmation logout dialog 
        // instead of the login dialog
        if (mLogout) {
            confirmLogout();
        }
        else {
            // Build the login dialog
            String title;
            if (needChangeCredentials) {
                title = context.getString(R.string.no_user_text);
            }
            else if (isUserAutoLoggedIn) {
                title = context.getString(R.string.logout);
            }
            else {
                title = context.getString(R.string.login_btn_enter);
            }
            mLoginDialog = new MaterialDialog.Builder(mContext)
                    .title(title)
                    .autoDismiss(false)
                    .customView(R.layout.login_layout, true)
                    .positiveText(!mLogout ? R.string.login_btn_enter : R.string.logout)
                    .negativeText(!needChangeCredentials ? R.string.button_cancel : R.string.login_btn_enter)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(final MaterialDialog dialog, final DialogAction which) {
                            if (needChangeCredentials) {
                                handleLogin();
                            }
                            else {
                                dialog.dismiss();
                            }
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(final MaterialDialog dialog, final DialogAction which) {
                            if (mLogout) {
                                confirmLogout();
                            }
                            else {
                                handleLogin();
                            }
                        }
                    })
                    .build();

            // Retrieve view and initialize views
            View view = mLoginDialog.getCustomView();
            EditText username = view.findViewById(R.id.username_edit);
            // Clears the error that handleLogin set once the field loses focus while holding text;
            // an empty field keeps its error.
            username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        EditText username = (EditText) v;
                        String usernameStr = username.getText().toString();
                        if (StringUtils.isNotEmpty(usernameStr)) {
                            username.setError(null);
                        }
                    }
                }
            });
            EditText password = view.findViewById(R.id.password_edit);
            password.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        EditText password = (EditText) v;
                        String passwordStr = password.getText().toString();
                        if (StringUtils.isNotEmpty(passwordStr)) {
                            password.setError(null);
                        }
                    }
                }
            });

            // Only the plain login form offers registration and password recovery; the other mode
            // fills the fields from the stored credentials instead.
            if (!mLogout && !needChangeCredentials) {
                handleRegistration(view);

                //handle the lost password events
                handleRecoverPassword(view);
            }
            else {
                username.setEnabled(false);
                // "null" marks a credential that is not stored; the field is then left empty.
                username.setText(userData[0].equals("null") ? "" : userData[0]);
                // The stored password can be edited only when new credentials are needed.
                password.setEnabled(needChangeCredentials);
                password.setText(userData[1].equals("null") ? "" : userData[1]);

                //Handle the resend activation email event
                handleResendActivationEmail(view);

                //Keep the soft keyboard hidden
                mLoginDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

            // Shows the login dialog
            mLoginDialog.show();
        }

    }

    /**
     * Does nothing when the form was never built, for example when only the logout confirmation
     * was shown.
     */
    public void dismissLoginDialog() {
        if (mLoginDialog != null) {
            mLoginDialog.dismiss();
        }
    }

    /**
     * Implemented by the caller to refresh its state after a login or logout.
     */
    public interface LoginStatusListener {
        void onLoginStatusChangedListener(boolean isLogged);
    }

    private void handleResendActivationEmail(final View dialogView) {

        // Only a user who is not verified yet can ask for a new activation email
        if (DataHolder.mUserVerified != 0) {
            return;
        }

        TextView resendActivationEmail = dialogView.findViewById(R.id.resend_activation_email);
        resendActivationEmail.setVisibility(View.VISIBLE);

        // The login form is closed first, then the username text in the form at tap time is sent
        // with the resend request; both outcomes are shown in a MobileReplicaDialog.
        resendActivationEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Dismiss the login dialog
                mLoginDialog.dismiss();

                // Send the request for getting the activation email again
                new BackgroundManager().execute(new RegistrationProcedureTask(mContext,
                                                                              mContext.getString(R.string.send_credentials_msg),
                                                                              RegistrationActivity.RegistrationProcedureType.RESEND_ACTIVATION_EMAIL_PROCEDURE,
                                                                              new Callbacks.RegistrationProceduresListener() {
                                                public void onUsernameVerified(boolean isUsernameVerified) {
                                                    // Nothing to do here
                                                }

                                                public void onRegistrationCompleted() {
                                                    // Nothing to do here
                                                }

                                                public void onError(String errorMessage, RegistrationActivity.RegistrationProcedureType registrationProcedureType) {
                                                    MobileReplicaDialog errorDialog = new MobileReplicaDialog(mContext, errorMessage);
                                                    errorDialog.show();
                                                }

                                                public void onCredentialsSent(RegistrationActivity.RegistrationProcedureType registrationProcedureType) {
                                                    MobileReplicaDialog sentDialog = new MobileReplicaDialog(mContext,
                                                                                                             mContext
                                                                                                                     .getString(R.string.resend_activation_email_success));
                                                    sentDialog.show();
                                                }
                                            }, ((EditText) dialogView.findViewById(R.id.username_edit)).getText().toString(), null, null));
            }
        });
    }

    /**
     * Starts registration only when the context is an AppCompatActivity, so the result comes back
     * to that activity's onActivityResult; with any other context the tap does nothing.
     */
    private void handleRegistration(final View dialogView) {

        TextView registerUserTextView = dialogView.findViewById(R.id.register_user);
        registerUserTextView.setVisibility(View.VISIBLE);

        // Call the RegistrationActivity when select the register option
        registerUserTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mContext instanceof AppCompatActivity) {
                    // 26523 is the request code of the registration activity
                    ((AppCompatActivity) mContext).startActivityForResult(new Intent(mContext, RegistrationActivity.class), MRConstants.REGISTER_ACCOUNT_REQUEST_CODE);
                }
            }
        });
    }

    /**
     * Opens a second dialog whose email field is pre-filled with the current username text, and
     * asks for the credentials to be sent to that address.
     */
    private void handleRecoverPassword(final View dialogView) {

        TextView recoverPasswordTextView = dialogView.findViewById(R.id.forgot_password);
        recoverPasswordTextView.setVisibility(View.VISIBLE);

        // Handle the send retrieve password request
        recoverPasswordTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                LayoutInflater inflater = LayoutInflater.from(mContext);
                View recoverView = inflater.inflate(R.layout.recover_password, null);

                AutoCompleteTextView autoEmailEdit = recoverView.findViewById(R.id.email);
                EditText usernameEdit = dialogView.findViewById(R.id.username_edit);
                autoEmailEdit.setText(usernameEdit.getText());

                new MaterialDialog.Builder(mContext)
                        .title(R.string.retrieve_password)
                        .autoDismiss(false)
                        .customView(recoverView, true)
                        .positiveText(R.string.retrieve_password)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(final MaterialDialog dialog, final DialogAction which) {
                                AutoCompleteTextView autoEmailEdit = dialog.getCustomView().findViewById(R.id.email);
                                String email = autoEmailEdit.getText().toString();
                                // The address must be non-empty and pass Common.isEmailValid; when
                                // it does, both dialogs are closed before the task starts.
                                // Otherwise the field shows an error and the dialog stays open,
                                // because auto dismiss is off.
                                if (!StringUtils.isEmpty(email) && Common.isEmailValid(email)) {
                                    autoEmailEdit.setError(null);
                                    dialog.dismiss();
                                    mLoginDialog.dismiss();

                                    new BackgroundManager().execute(new RegistrationProcedureTask(mContext,
                                                                                                  mContext.getString(R.string.send_credentials_msg),
                                                                                                  RegistrationActivity.RegistrationProcedureType.RESEND_CREDENTIALS_PROCEDURE,
                                                                                                  new Callbacks.RegistrationProceduresListener() {
                                                                    public void onUsernameVerified(boolean isUsernameVerified) {
                                                                        // Nothing to do here
                                                                    }
    
                                                                    public void onRegistrationCompleted() {
                                                                        // Nothing to do here
                                                                    }
    
                                                                    public void onError(String errorMessage, RegistrationActivity.RegistrationProcedureType registrationProcedureType) {
                                                                        MobileReplicaDialog errorDialog = new MobileReplicaDialog(mContext, errorMessage);
                                                                        errorDialog.show();
                                                                    }
    
                                                                    public void onCredentialsSent(RegistrationActivity.RegistrationProcedureType registrationProcedureType) {
                                                                        MobileReplicaDialog sentDialog = new MobileReplicaDialog(mContext,
                                                                                                                                 mContext.getString(R.string.retrieve_password_success));
                                                                        sentDialog.show();
                                                                    }
                                                                }, email, null, null));
                                }
                                else {
                                    autoEmailEdit.setError(mContext.getString(R.string.prompt_email) + " " + mContext.getString(R.string.not_valid_message));
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Reads the form, flags each empty field, and sends the login request only when both fields
     * hold text.
     */
    private void handleLogin() {

        // Retrieve views
        View v = mLoginDialog.getCustomView();
        final TextView errorMsg = v.findViewById(R.id.error_msg);
        final EditText username = v.findViewById(R.id.username_edit);
        final EditText password = v.findViewById(R.id.password_edit);
        String passwordStr = password.getText().toString();
        String usernameStr = username.getText().toString();

        // Verify if the form has username field set
        if (StringUtils.isEmpty(usernameStr)) {
            username.setError(mContext.getString(R.string.username_field_hint) + " " + mContext.getString(R.string.not_valid_message));
        }

        // Verify if the form has password field set
        if (StringUtils.isEmpty(passwordStr)) {
            password.setError(mContext.getString(R.string.password_field_hint) + " " + mContext.getString(R.string.not_valid_message));
        }

        // Only if the form has all the required fields set,
        // sends the login request
        if (StringUtils.isNotEmpty(usernameStr) && StringUtils.isNotEmpty(passwordStr)) {
            // Clearing focus fires the focus listeners above, and because both fields hold text,
            // they remove any earlier error shown on them.
            username.clearFocus();
            password.clearFocus();
            new BackgroundManager().execute(new LoginTask(mContext, usernameStr, passwordStr, loginResult -> {

                    // Only a successful connection closes the form and notifies the listener;
                    // wrong credentials and connection errors keep it open with a message, and any
                    // other result changes nothing.
                    switch (loginResult) {

                        // Login successful
                        case MRConstants.CONNECTED_SUCCESSFULLY:
                            errorMsg.setVisibility(View.GONE);
                            mLoginDialog.dismiss();
                            mLoginStatusListener.onLoginStatusChangedListener(true);
                            break;

                        // Wrong credentials
                        case MRConstants.NOT_AUTHORIZED:
                            errorMsg.setVisibility(View.VISIBLE);
                            errorMsg.setText(R.string.pref_connection_state_login_failed);
                            break;

                        // Connection error
                        case MRConstants.NO_CONNECTION:
                            errorMsg.setVisibility(View.VISIBLE);
                            errorMsg.setText(R.string.pref_connection_state_connection_error);
                            break;
                    }
            }, false, false));
        }
    }

    /**
     * Shows a confirmation with a warning message; only its continue button logs out through
     * MobileReplicaController and reports false to the listener, while cancel has no action.
     */
    private void confirmLogout() {

        View.OnClickListener onOkLogout = new View.OnClickListener() {
            public void onClick(View v) {
                // Log out!
                MobileReplicaController.logout(mContext);
                mLoginStatusListener.onLoginStatusChangedListener(false);
            }
        };
        MobileReplicaDialog mobileReplicaDialog = new MobileReplicaDialog(mContext, mContext
                                                                                           .getString(R.string.logout), mContext
                                                                                                                                 .getString(R.string.delete_all_warning_message), mContext
                                                                                                                                                                                  .getString(R.string.button_continue), 
                                                                                                                                                                                  		onOkLogout, mContext.getString(R.string.button_cancel), null);

        mobileReplicaDialog.show();
    }

}
