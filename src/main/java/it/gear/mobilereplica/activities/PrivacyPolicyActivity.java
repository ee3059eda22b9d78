/*
 * Shows the privacy text read from the "privacy.txt" asset, with every privacy flag row, flag
 * choice and the decline controls hidden, so continue is the only button left on screen. Continue
 * sets the shared registration progress to step 3. It then opens the acknowledgement screen for a
 * result, passing on the purchase flag this activity received. When that screen returns OK, its
 * PRIVACY_FLAGS boolean array is handed back to this activity's caller and the activity finishes.
 * When it returns cancelled, a cancelled result is set but the screen stays open.
 */
package it.gear.mobilereplica.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.wki.edicolapro.R;

/**
 * Activity to manage and show the privacy plicy screen.
 */
public final class PrivacyPolicyActivity extends Activity {

    //region private fields
    /**
     * The acknowledgement request code.
     */
    private static final int ACCEPT_ACK_REQUEST_CODE = 122794;

    /**
     * If it was handling a in-app purchase or not.
     */
    private boolean mHandlePurchase;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.privacy_policy_layout);
        // Makes the window fill the screen in both directions, whatever size the theme would
        // otherwise give it.
        getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        this.setTitle(R.string.privacy_policy_title);
        // message to show
        mHandlePurchase = getIntent().getBooleanExtra("HANDLE_PURCHASE", false);
        if (mHandlePurchase) {
            ((Button)findViewById(R.id.accept_button)).setText(R.string.accept_purchase);
        }
        // load the content of the Privacy Plicy into the TextView
        try {
	        ((TextView) findViewById(R.id.privacy_plicy_content)).setText(Common.getAssetAsString(getAssets().open("privacy.txt")));
        } catch (Exception e) { 
			e.getMessage();
		}

        // All five flag labels are hidden here, and their choice controls below, so this screen
        // collects no flags itself; the flag values come only from the acknowledgement screen.
        TextView privacyFlag1 = findViewById(R.id.privacy_flag_1);
        TextView privacyFlag2 = findViewById(R.id.privacy_flag_2);
        privacyFlag1.setVisibility(View.GONE);
        privacyFlag2.setVisibility(View.GONE);
        findViewById(R.id.privacy_flag_3).setVisibility(View.GONE);
        findViewById(R.id.privacy_flag_4).setVisibility(View.GONE);
        findViewById(R.id.privacy_flag_5).setVisibility(View.GONE);

        RadioGroup privacyFlag1Radio = findViewById(R.id.privacy_flag_1_choice);
        RadioButton privacyFlag1RadioNo = findViewById(R.id.privacy_flag_1_no_agree);
        
        RadioGroup privacyFlag2Radio = findViewById(R.id.privacy_flag_2_choice);
        RadioButton privacyFlag2RadioNo = findViewById(R.id.privacy_flag_2_no_agree);
        
        View privacyFlag3Radio = findViewById(R.id.privacy_flag_3_choice);
        View privacyFlag4Radio = findViewById(R.id.privacy_flag_4_choice);
        View privacyFlag5Radio = findViewById(R.id.privacy_flag_5_choice);
        privacyFlag1Radio.setVisibility(View.GONE);
        privacyFlag1RadioNo.setVisibility(View.GONE);
        privacyFlag2Radio.setVisibility(View.GONE);
        privacyFlag2RadioNo.setVisibility(View.GONE);
        privacyFlag3Radio.setVisibility(View.GONE);
        privacyFlag4Radio.setVisibility(View.GONE);
        privacyFlag5Radio.setVisibility(View.GONE);
        
        Button acceptButton = findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records step 3 in the registration progress shared through DataHolder before
                // leaving for acknowledgement.
                DataHolder.mRegistrationAdvance = 3;
                Intent ackIntent = new Intent(PrivacyPolicyActivity.this, AcknowledgementActivity.class);
                ackIntent.putExtra("HANDLE_PURCHASE", mHandlePurchase);
                // The request code ties the reply to onActivityResult, which ignores results
                // carrying any other code.
                startActivityForResult(ackIntent, ACCEPT_ACK_REQUEST_CODE);
            }
        });
        acceptButton.setText(R.string.button_continue);
        findViewById(R.id.decline_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyPolicyActivity.this.setResult(Activity.RESULT_CANCELED);
                PrivacyPolicyActivity.this.finish();
            }
        });
        // With the decline button and its box both gone, leaving without accepting is only
        // possible through the system back action, which by default reports a cancelled result.
        findViewById(R.id.decline_button).setVisibility(View.GONE);
        findViewById(R.id.decline_button_box).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == ACCEPT_ACK_REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK) {
                Intent result = new Intent();
                // Copies the array unchanged, so the caller receives exactly the choices made on
                // the acknowledgement screen.
                result.putExtra("PRIVACY_FLAGS", data.getBooleanArrayExtra("PRIVACY_FLAGS"));
                this.setResult(Activity.RESULT_OK, result);
                this.finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The activity is not finished here; the user stays on the policy and can press
                // continue again.
                this.setResult(Activity.RESULT_CANCELED);
            }
        }
    }
}
