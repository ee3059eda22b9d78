/*
 * Shows a dialog-sized window with five agree/disagree choices and returns the answers to the
 * caller. Each radio group's listener records two things in parallel arrays: that a choice was
 * made, and whether it was the agree button. The accept button finishes only once the first choice
 * is agree and every group has been answered. It then returns the agreement array under
 * PRIVACY_FLAGS_KEY with RESULT_OK, while decline returns RESULT_CANCELED with no data. Only the
 * first choice is mandatory: the other four may be declined and are still returned, as false.
 */
package it.gear.mobilereplica.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.wki.edicolapro.R;

public final class AcknowledgementActivity extends Activity{

    /**
     * Index i becomes true once group i+1 has had any button checked, whatever the answer, and
     * accept waits for all five to be true.
     */
    private boolean[] mFlagsSet = new boolean[5];
    /**
     * Index i is true only while group i+1 has its agree button checked, and this array is what
     * gets sent back as the result.
     */
    private boolean[] mPrivacyFlags = new boolean[5];

    public static final String PRIVACY_FLAGS_KEY = "PRIVACY_FLAGS";

    private RadioButton mPrivacyFlag1NoAgree;
    private RadioButton mPrivacyFlag2NoAgree;
    private RadioButton mPrivacyFlag3NoAgree;
    private RadioButton mPrivacyFlag4NoAgree;
    private RadioButton mPrivacyFlag5NoAgree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.privacy_policy_layout);

        // The window takes 95% of the screen width when the portrait_only resource is set,
        // otherwise 80%, with the height wrapping the content; on a 1080-pixel-wide screen that is
        // 1026 or 864 pixels.
        if(getResources().getBoolean(R.bool.portrait_only)){
            getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.95f), WindowManager.LayoutParams.WRAP_CONTENT);
        }else{
            getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.8f), WindowManager.LayoutParams.WRAP_CONTENT);
        }

        setTitle(R.string.ack_privacy_policy_title);

        // Callers that pass HANDLE_PURCHASE as true get the purchase wording on the accept button;
        // the flow is otherwise the same.
        if(getIntent().getBooleanExtra("HANDLE_PURCHASE", false)){
            ((Button)findViewById(R.id.accept_button)).setText(R.string.accept_purchase);
        }

        ((TextView) findViewById(R.id.privacy_policy_subtitle)).setText(R.string.ack_privacy_policy_subtitle);

        RadioGroup flag1Choice = findViewById(R.id.privacy_flag_1_choice);
        mPrivacyFlag1NoAgree = findViewById(R.id.privacy_flag_1_no_agree);
        flag1Choice.setOnCheckedChangeListener
        (new RadioGroup.OnCheckedChangeListener() {
            // Checking any button first clears the error marker that the accept button may have
            // put on this group, then records the answer. Choosing disagree marks the group again
            // and explains at once that this choice is required.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mFlagsSet[0] = true;
                mPrivacyFlag1NoAgree.setError(null);
                mPrivacyFlags[0] = checkedId == R.id.privacy_flag_1_agree;

                if(!mPrivacyFlags[0]){
                    mPrivacyFlag1NoAgree.setError("error");
                    new MobileReplicaDialog(AcknowledgementActivity.this, getString(R.string.privacy_flag_1_error)).show();
                }
            }
        });

        RadioGroup flag2Choice = findViewById(R.id.privacy_flag_2_choice);
        mPrivacyFlag2NoAgree = findViewById(R.id.privacy_flag_2_no_agree);
        flag2Choice.setOnCheckedChangeListener
        (new RadioGroup.OnCheckedChangeListener() {
            // Unlike the first group, a disagree here is accepted silently and is simply reported
            // as false.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mFlagsSet[1] = true;
                mPrivacyFlag2NoAgree.setError(null);
                mPrivacyFlags[1] = checkedId == R.id.privacy_flag_2_agree;
            }
        });

        RadioGroup flag3Choice = findViewById(R.id.privacy_flag_3_choice);
        mPrivacyFlag3NoAgree = findViewById(R.id.privacy_flag_3_no_agree);
        flag3Choice.setOnCheckedChangeListener
        (new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mFlagsSet[2] = true;
                mPrivacyFlag3NoAgree.setError(null);
                mPrivacyFlags[2] = checkedId == R.id.privacy_flag_3_agree;
            }
        });

        RadioGroup flag4Choice = findViewById(R.id.privacy_flag_4_choice);
        mPrivacyFlag4NoAgree = findViewById(R.id.privacy_flag_4_no_agree);
        flag4Choice.setOnCheckedChangeListener
        (new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mFlagsSet[3] = true;
                mPrivacyFlag4NoAgree.setError(null);
                mPrivacyFlags[3] = checkedId == R.id.privacy_flag_4_agree;
            }
        });

        RadioGroup flag5Choice = findViewById(R.id.privacy_flag_5_choice);
        mPrivacyFlag5NoAgree = findViewById(R.id.privacy_flag_5_no_agree);
        flag5Choice.setOnCheckedChangeListener
        (new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mFlagsSet[4] = true;
                mPrivacyFlag5NoAgree.setError(null);
                mPrivacyFlags[4] = checkedId == R.id.privacy_flag_5_agree;
            }
        });

        findViewById(R.id.accept_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The first choice is checked before completeness, so a user who has not agreed to
                // it sees only its explanation and no other group is marked.
                if(!mPrivacyFlags[0]){
                    mPrivacyFlag1NoAgree.setError("error");
                    MobileReplicaDialog dialog = new MobileReplicaDialog(AcknowledgementActivity.this, getString(R.string.privacy_flag_1_error));
                    dialog.show();
                    return;
                }
                // Example: the answers agree, disagree, agree, agree, disagree set all five
                // entries of mFlagsSet, so the result carries {true, false, true, true, false}.
                if(areAllTrue(mFlagsSet)){
                    Intent intent = new Intent();
                    intent.putExtra(PRIVACY_FLAGS_KEY, mPrivacyFlags);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                // When the answers are incomplete, each unanswered group gets an error marker on
                // its disagree button, showing the user what is still missing.
                if(!mFlagsSet[0]){
                    mPrivacyFlag1NoAgree.setError("error");
                }
                if(!mFlagsSet[1]){
                    mPrivacyFlag2NoAgree.setError("error");
                }
                if(!mFlagsSet[2]){
                    mPrivacyFlag3NoAgree.setError("error");
                }
                if(!mFlagsSet[3]){
                    mPrivacyFlag4NoAgree.setError("error");
                }
                if(!mFlagsSet[4]){
                    mPrivacyFlag5NoAgree.setError("error");
                }

            }
        });

        // Declining reports cancellation without any flags, so the caller never receives partial
        // answers.
        findViewById(R.id.decline_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change sizes the window again by the same rule as at creation.
        getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels * (getResources().getBoolean(R.bool.portrait_only) ? 0.95f : 0.80f)), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns true for an empty array; here both arrays are created with five entries and never
     * replaced.
     */
    private boolean areAllTrue(boolean[] array)
    {
        for(boolean b : array) if(!b) return false;
        return true;
    }
}
