package it.gear.mobilereplica.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.tasks.BackgroundManager;
import it.gear.mobilereplica.tasks.RegistrationProcedureTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.wki.edicolapro.R;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Activity that manages user registration.
 */
public final class RegistrationActivity extends Activity implements Callbacks.RegistrationProceduresListener {

    //region public types
    /**
     * Granular prodecure.
     */
    public enum RegistrationProcedureType {
        VERIFY_USERNAME_PROCEDURE, REGISTER_ACCOUNT_PROCEDURE, RESEND_CREDENTIALS_PROCEDURE, RESEND_ACTIVATION_EMAIL_PROCEDURE
    }
    //endregion

    //region private fields
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText confirmEmailEditText;
    private EditText confirmPassEditText;
    // Textview for errors
    private TextView mErrorTextView;
    // Recover credentials screen result request code
    private static final int RECOVER_CREDENTIALS_REQUEST_CODE = 253467;
    // If it was handling a in-app purchase or not
    private boolean mHandlePurchase;
    // Activity to accept EULA and privacy flags
    private static final int ACCEPT_EULA_REQUEST_CODE = 152456;
    // Saves username verification result
    private boolean mUserExists;
    // Utility varibles to save the password/username during the contextual activities
    private String mPassword;
    private String mUsername;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.register_account_layout);
        emailEditText = findViewById(R.id.reg_email);
        confirmEmailEditText = findViewById(R.id.reg_confirm_email);
        passwordEditText = findViewById(R.id.reg_password);
        confirmPassEditText = findViewById(R.id.reg_confirm_password);
        mErrorTextView = findViewById(R.id.reg_error);
        mHandlePurchase = false;
        // The caller's HANDLE_PURCHASE extra overrides the false default set on the line above.
        mHandlePurchase = getIntent().getBooleanExtra("HANDLE_PURCHASE", false);
        if (mHandlePurchase) {
            TextView messageTextView = findViewById(R.id.reg_detail_msg);
            // In purchase mode the message is extended to explain that registration can be
            // skipped.
            messageTextView.setText(messageTextView.getText() + " " + this.getString(R.string.register_account_jump_msg));
            this.setTitle(getIntent().getStringExtra("TITLE"));
        }
        // Sets the listeners
        setupListeners();
    }

    @Override
    public void onError(String errorMessage, RegistrationProcedureType procedureType) {
        // Shows error message according to types
        if (procedureType == RegistrationProcedureType.RESEND_CREDENTIALS_PROCEDURE) {
            // For these two procedures the server message is replaced by a fixed localized
            // message; for the others it is shown as received.
            errorMessage = this.getString(R.string.credentails_sent_failure);
        } else if (procedureType == RegistrationProcedureType.REGISTER_ACCOUNT_PROCEDURE) {
            errorMessage = this.getString(R.string.registration_failure);
        }
        showErrorMessage(errorMessage);
        MobileReplicaDialog dialog = new MobileReplicaDialog(this, errorMessage);
    	dialog.show();
    }

    @Override
    public void onUsernameVerified(boolean alreadyExists) {
        // Remembered so that registerAccount can refuse an address already known to exist.
        mUserExists = alreadyExists;
        if (alreadyExists) {
            showErrorMessage(this.getString(R.string.email_already_exists));
            String errorMessage = this.getString(R.string.email_already_exists_warning, mUsername);
            // OK sends the user to One ID login with the existing account; cancel just closes the
            // dialog.
            MobileReplicaDialog dialog = new MobileReplicaDialog(this, errorMessage, this.getString(R.string.button_ok),
                                                                 v -> proceedWithOneIdLogin(),
                                                                 this.getString(R.string.button_cancel),
                                                                 null);
            dialog.show();
        }
    }

    @Override
    public void onCredentialsSent(RegistrationProcedureType procedureType) {
        // After the credentials are resent, the recovery screen is opened for the same address and
        // its result returns under RECOVER_CREDENTIALS_REQUEST_CODE.
        Intent intent = new Intent(this, RecoverCredentialsActivity.class);
        intent.putExtra("HANDLE_PURCHASE", mHandlePurchase);
        intent.putExtra("EMAIL", mUsername);
        startActivityForResult(intent, RECOVER_CREDENTIALS_REQUEST_CODE);
    }

    @Override
    public void onRegistrationCompleted() {
        proceedWithOneIdLogin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After accepting EULA and privacy policy, registers the account
        if (requestCode == ACCEPT_EULA_REQUEST_CODE && resultCode == RESULT_OK) {
            // Registration starts only after the privacy screen returns OK, and it uses the
            // credentials captured during validation together with the flags that screen returned.
            new BackgroundManager().execute(new RegistrationProcedureTask(RegistrationActivity.this,
                                                                          RegistrationActivity.this.getString(R.string.register_account_msg),
                                                                          RegistrationProcedureType.REGISTER_ACCOUNT_PROCEDURE,
                                                                          RegistrationActivity.this,
                                                                          mUsername,
                                                                          mPassword,
                                                                          data.getBooleanArrayExtra("PRIVACY_FLAGS")));
        }
        // data is checked for null because handleProcedureDone publishes the returned password.
        if (requestCode == RECOVER_CREDENTIALS_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            mPassword = data.getStringExtra("PASSWORD");
            handleProcedureDone();
        }
    }

    /**
     * Sets up all the listeners for the screen's buttons.
     */
    private void setupListeners() {
        try {
            // Registration button listener
            findViewById(R.id.register_purchase_button).setOnClickListener(v -> proceedWithOneIdLogin());
            // The form: each field is checked when it is left, the whole form on register
            emailEditText.setOnFocusChangeListener((v, hasFocus) -> { if (!hasFocus) validateEmail(emailEditText); });
            passwordEditText.setOnFocusChangeListener((v, hasFocus) -> { if (!hasFocus) validatePassword(passwordEditText); });
            findViewById(R.id.register_button).setOnClickListener(v -> registerAccount(mHandlePurchase));
            // Skips the registration
            findViewById(R.id.jump_button).setOnClickListener(v -> {
                // Skipping resets registration progress to 0 and returns to the caller with the
                // current username and password, which may be null.
                DataHolder.mRegistrationAdvance = 0;
                FlurryAgent.logEvent(this.getString(R.string.flurry_purchase_anonymous));
                handleProcedureDone();
            });
        } catch (Exception e) { // Display a generic error?
            e.printStackTrace();
        }
    }

    /**
     * Validates an email address.
     * 
     * @param emailView The email text view to validate.
     */
    private void validateEmail(EditText emailView) {
        // An unchanged address returns early, so the server check runs once per distinct value.
        if (emailView.getText().toString().equals(mUsername)) {
            return;
        }
        // The value is stored before validation, so an invalid address is still kept in mUsername.
        mUsername = emailView.getText().toString();
        // Shows an error if the email is not valid
        if (!Common.isEmailValid(mUsername)) {
            emailView.setError(this.getString(R.string.wrong_email));
            showErrorMessage(this.getString(R.string.wrong_email));
        } else {
            // An empty string clears any earlier error before the server check.
            showErrorMessage("");
            // Verifies the username with the servers
            new BackgroundManager().execute(new RegistrationProcedureTask(RegistrationActivity.this,
                                                                          this.getString(R.string.verify_email_msg),
                                                                          RegistrationProcedureType.VERIFY_USERNAME_PROCEDURE,
                                                                          this,
                                                                          mUsername,
                                                                          null,
                                                                          null));
        }
    }

    /**
     * Validates a password.
     * 
     * @param passView The password text view to validate.
     */
    private void validatePassword(EditText passView) {
        // Pass has changed
        if (!passView.getText().toString().equals(mPassword) && !TextUtils.isEmpty(passView.getText().toString())) {
            // Runs only when the text is non-empty and differs from the stored value, so the empty
            // check below can never be true.
            showErrorMessage("");
            mPassword = passView.getText().toString();
            // Checks run from least to most specific, and only the first failure is reported.
            if (TextUtils.isEmpty(mPassword) || mPassword.length() < 8) {
                passView.setError(this.getString(R.string.password_too_short));
                showErrorMessage(this.getString(R.string.password_too_short));
            } else if (isPasswordWeak(mPassword)) {
                passView.setError(this.getString(R.string.weak_password));
                showErrorMessage(this.getString(R.string.weak_password));
            } else if (passwordContainsUsername(mPassword, mUsername)) {
                passView.setError(this.getString(R.string.password_has_username_error));
                showErrorMessage(this.getString(R.string.password_has_username_error));
            }
        }
    }

    /**
     * Verify that the confirmation password is equal to the password.
     * 
     * @param confirmPasswordView The confirmation password text view to validate.
     */
    private void confirmPassword(EditText confirmPasswordView) {
        // A non-empty confirmation that differs marks both fields; an identical one clears the
        // password error. An empty confirmation that differs from mPassword changes nothing.
        if (!TextUtils.isEmpty(confirmPasswordView.getText()) && !confirmPasswordView.getText().toString().equals(mPassword)) {
            confirmPasswordView.setError(this.getString(R.string.password_no_match));
            passwordEditText.setError(this.getString(R.string.password_no_match));
            showErrorMessage(this.getString(R.string.password_no_match));
        } else if (confirmPasswordView.getText().toString().equals(mPassword)) {
            passwordEditText.setError(null);
            showErrorMessage("");
        }
    }

    /**
     * Shows an error message in the error text view.
     * 
     * @param message The message to show.
     */
    private void showErrorMessage(String message) {
        // An empty message hides the view; registerAccount reads that visibility to decide whether
        // any error is still pending.
        mErrorTextView.setText(message);
        if (TextUtils.isEmpty(message)){
            mErrorTextView.setVisibility(View.GONE);
        } else {
            mErrorTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Validates the user iputs and continues the registration procedure.
     * 
     * @param handlePurchase If the registration was started to complete an previously stored in-app purchase.
     */
    private void registerAccount(boolean handlePurchase) {
        confirmPassword(confirmPassEditText);
        // Any visible error from earlier validation blocks registration even when the fields look
        // complete.
        if((mErrorTextView.getVisibility() == View.VISIBLE) || TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
            if (TextUtils.isEmpty(mUsername)){
                emailEditText.setError(this.getString(R.string.wrong_email));
            }
            if (TextUtils.isEmpty(mPassword)){
                passwordEditText.setError(this.getString(R.string.password_too_short));
            }
        } else {
            if (mUserExists) {
                showErrorMessage(this.getString(R.string.email_already_exists));
            }
            // Emails don't match
            else if (!emailEditText.getText().toString().equals(confirmEmailEditText.getText().toString())) {
                emailEditText.setError(this.getString(R.string.email_no_match));
                confirmEmailEditText.setError(this.getString(R.string.email_no_match));
                showErrorMessage(this.getString(R.string.email_no_match));
            } else if (isPasswordWeak(mPassword)){
                passwordEditText.setError(this.getString(R.string.weak_password));
                showErrorMessage(this.getString(R.string.weak_password));
            } else if (passwordContainsUsername(mPassword, mUsername)){
                passwordEditText.setError(this.getString(R.string.password_has_username_error));
                showErrorMessage(this.getString(R.string.password_has_username_error));
            }
            // Passwords don't match
            else if (!passwordEditText.getText().toString().equals(confirmPassEditText.getText().toString())) {
                passwordEditText.setError(this.getString(R.string.password_no_match));
                confirmPassEditText.setError(this.getString(R.string.password_no_match));
                showErrorMessage(this.getString(R.string.password_no_match));
            } else {// accepts EULA and registers account
                showErrorMessage("");
                // Registration progress 2 means the privacy step is next; that screen sets 3 when
                // it continues.
                DataHolder.mRegistrationAdvance = 2;
                // Start Privacy Policy
                Intent privacyActivityIntent = new Intent(RegistrationActivity.this, PrivacyPolicyActivity.class);
                privacyActivityIntent.putExtra("HANDLE_PURCHASE", handlePurchase);
                // Registration itself is only sent from onActivityResult once this screen returns
                // OK.
                startActivityForResult(privacyActivityIntent, ACCEPT_EULA_REQUEST_CODE);
            }
        }
    }

    /**
     * Returns <code>true</code> if the specified password is weak.
     * 
     * @param password The password to be verified.
     * @return <code>true</code> if the specified password is weak, <code>false</code> otherwise.
     */
    private boolean isPasswordWeak(String password) {
        // Needs at least one lowercase letter, one uppercase letter and one digit, and 8 to 128
        // characters in all; for example Abcdefg1 passes and abcdefg1 fails.
        Pattern patter = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(.{8,128})$");
        return !patter.matcher(password).matches();
    }

    /**
     * Returns <code>true</code> if both the specified strings are valid and if the password contains the username.
     * 
     * @param password The password to be verified.
     * @param username The username to be checked.
     * @return <code>true</code> if the password contains the username, <code>false</code> otherwise.
     */
    private boolean passwordContainsUsername(String password, String username) {
        String usernameWithoutDomain = StringUtils.substringBefore(username, "@");
        // A null or empty password or username returns false, which happens before any split
        // result is used.
        return StringUtils.isNotEmpty(password) &&
               StringUtils.isNotEmpty(username) &&
               (password.contains(usernameWithoutDomain) || StringUtils.indexOfAny(password, StringUtils.split(usernameWithoutDomain, ".")) != -1);
    }

    /**
     * Updates application configuration and returns to the previous activity.
     */
    private void handleProcedureDone() {
        // The credentials are written to the shared holder as well as returned in the result
        // intent.
        DataHolder.mUser = mUsername;
        DataHolder.mPassword = mPassword;
        Intent result = new Intent();
        result.putExtra("USERNAME", mUsername);
        result.putExtra("PASSWORD", mPassword);
        this.setResult(RESULT_OK, result);
        this.finish();
    }

    /**
     * Proceeds with One ID login and returns to the previous activity.
     */
    private void proceedWithOneIdLogin() {
        // Saves the intent info
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString("INTERRUPTED_PURCHASE_ITEM", this.getIntent().getStringExtra("PROD_ID"))
                .apply();
        // starts OneId
        Common.goToExternalBrowser(this, this.getString(R.string.one_id_login));
        // Takes back the user to the caller activity.
        this.setResult(RESULT_CANCELED, new Intent());
        // The caller gets RESULT_CANCELED here even though login continues in the browser; the
        // saved product id lets the purchase be resumed later.
        this.finish();
    }
}
