package it.gear.mobilereplica.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.wki.edicolapro.R;

/**
 * Activity that manages the retrieval of the user passord.
 */
public final class RecoverCredentialsActivity extends Activity implements Callbacks.IVerifyLoginCallback {

    //region private fields
    /**
     * The error text view.
     */
    private TextView mErrorTextView;

    /**
     * Username entered by the user.
     */
    private String mUsername;

    /**
     * Password entered by the user.
     */
    private String mPassword;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen reuses the registration layout rather than a layout of its own.
        this.setContentView(R.layout.register_account_layout);
        this.setTitle(R.string.recover_credentials_title);
        initLayout();
    }

    @Override
    public void onLoginVerified(int verified) {
        // Only the value 1 counts as verified; any other value shows the failure message.
        if (verified == MRConstants.CONNECTED_SUCCESSFULLY) {
            Intent result = new Intent();
            // The password the user entered in the reused layout's password field.
            mPassword = ((TextView) findViewById(R.id.reg_password)).getText().toString();
            result.putExtra("PASSWORD", mPassword);
            this.setResult(RESULT_OK, result);
            this.finish();
        } else {
            showErrorMessage(this.getString(R.string.recover_credentials_failure));
        }
    }

    /**
     * Initializes the layout 
     */
    private void initLayout() {
        try {
            // The caller passes the address as EMAIL; if it is absent mUsername stays null.
            mUsername = getIntent().getStringExtra("EMAIL");
            mErrorTextView = findViewById(R.id.reg_error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the error message.
     * 
     * @param message The error message to show.
     */
    private void showErrorMessage(String message) {
        mErrorTextView.setText(message);
        // An empty or null message hides the error view, so passing an empty string clears any
        // error.
        if (TextUtils.isEmpty(message)){
            mErrorTextView.setVisibility(View.GONE);
        } else {
            mErrorTextView.setVisibility(View.VISIBLE);
        }
    }
}
