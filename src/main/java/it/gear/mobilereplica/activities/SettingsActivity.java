/*
 * Shows the app's settings as a preference list loaded from the settings XML inside a toolbar
 * activity, and tells the caller whether the page curl option was changed. The nested fragment
 * attaches click handlers to the preferences. Each info entry gets a local HTML asset URL, chosen
 * by locale, added to its intent. The feedback entry asks for runtime permissions when needed and
 * then mails a bug report. The static fields are shared: the fragment fills the curl preference,
 * the category and the change flag, and the activity reads the flag when Back or Up is pressed.
 */
package it.gear.mobilereplica.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.radaee.pdf.Global;

import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.utils.EmailHandler;
import it.gear.wki.edicolapro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Set by handlePreferencesActions from the inflated XML and read in onSharedPreferenceChanged
     * to choose the view mode; being static, it holds the preference of the most recently created
     * fragment.
     */
    private static CheckBoxPreference mCurlEffectPreference;
    /**
     * Looked up together with the curl preference so the whole category can be removed from the
     * screen when the curl setting is disabled by resource.
     */
    private static PreferenceCategory mPdfReaderOptionsPreferenceCategory;

    /**
     * Reset when the activity is first created, so it reports changes made while the screen is
     * open, also before a visit to another app.
     */
    private static boolean mPdfViewModeChanged;

    /**
     * Checked first in onSharedPreferenceChanged: while it is false, every preference change is
     * ignored. It starts as true.
     */
    private static boolean handleChange = true;

    //-----------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // The caller gets RESULT_OK with VIEW_MODE_CHANGED set to true only when the curl setting
        // changed; otherwise no result is set. The result is set before super.onBackPressed,
        // because that call finishes the activity.
        if (mPdfViewModeChanged) {
            Intent returnIntent = new Intent();

            returnIntent.putExtra("VIEW_MODE_CHANGED", true);
            setResult((Activity.RESULT_OK), returnIntent);
        }

        super.onBackPressed();
    }

    //-----------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated, for example after rotation, so
        // the flag keeps any change made before the recreation.
        if (savedInstanceState == null)
            mPdfViewModeChanged = false;

        // The portrait_only bool can differ by resource qualifier, so rotation is locked only
        // where the resource is true.
        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.settings_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // PreferenceFragment is a framework fragment, so it goes through getFragmentManager rather
        // than the support manager; replace puts a new fragment in content_frame each time
        // onCreate runs.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();
        // getSupportActionBar is non-null here only because setSupportActionBar ran with the
        // toolbar above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Writes the XML defaults into the default shared preferences; with false it does nothing
        // once defaults have been applied before, so values the user has chosen are kept.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
    }

    //-----------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow goes through onBackPressed so it returns the same result as the Back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //-----------------------------------------------------------------------------------------------

    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        // Request code for the permissions needed to report a problem
        private static final int MY_PERMISSIONS_REQUEST_CRITERIA_TO_REPORT_A_PROBLEM = 12563;

        /**
         * addPreferencesFromResource must run before handlePreferencesActions, because every
         * findPreference call there looks up the hierarchy inflated here.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.settings);

            PreferenceManager.setDefaultValues(getActivity(), R.xml.settings, false);

            handlePreferencesActions();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Adds 10 raw pixels of padding, not dp, on each side of the list that the superclass
            // built.
            View v = super.onCreateView(inflater, container, savedInstanceState);
            ListView lv = v.findViewById(android.R.id.list);
            lv.setPadding(10, 10, 10, 10);
            return v;
        }

        @Override
        public void onPause() {
            super.onPause();

            // The listener is registered only between onResume and onPause, so changes made while
            // the fragment is not in the foreground are not reported, and the listener does not
            // outlive the fragment.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();

            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            try {
                if (!handleChange) {
                    return;
                }

                // Only the curl key is handled. The checkbox already holds the new value, so
                // checked sets Global.def_view to 2 and unchecked sets it to 3. Any exception,
                // such as a null mCurlEffectPreference, is caught and dropped.
                if (key.equals(getString(R.string.page_curl_effect))) {
                    mPdfViewModeChanged = true;
                    if (mCurlEffectPreference.isChecked()) {
                        // Enable curl effect
                        Global.def_view = 2;
                    } else {
                        // Disable curl effect
                        Global.def_view = 3;
                    }
                }
            } catch (Exception e) {
                e.getMessage();
            }

        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Only grantResults[0] is checked, so when both permissions were requested the outcome
            // follows the first one in the order asked. An empty array, as after a cancelled
            // request, does nothing.
            if (requestCode == MY_PERMISSIONS_REQUEST_CRITERIA_TO_REPORT_A_PROBLEM) {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission granted
                        handleReportAProblem();
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        // The dialog shows the denial message with two buttons: a
                        // modify-permission button whose listener opens the system app-details
                        // screen for this package, where the permission can be granted, and a
                        // cancel button with no listener.
                        MobileReplicaDialog dialog = new MobileReplicaDialog(getActivity(), getString(R.string.permission_denied_msg),
                                getString(R.string.modify_permission), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Create intent to open the settings panel for the app
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + getActivity().getPackageName()));

                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // NEW_TASK starts the system settings screen in its own task,
                                // apart from this activity's back stack.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }, getString(R.string.button_cancel), null);

                        dialog.show();
                    }
                    return;
                }
            }
        }

        //------------------------------------------------------------------------------------

        private void handleReportAProblem() {
            // The single attachment is the file path returned by createBugReport. The mail goes to
            // the feedback address with an empty fourth argument, the subject and the body, and
            // message/rfc822 so that mail apps handle the intent.
            List<String> paths = new ArrayList<String>();

            paths.add(PDFController.getInstance().createBugReport(getActivity()));

            EmailHandler.sendEmail(getActivity(),
                    getString(R.string.feedback_email_to),
                    "", getString(R.string.feedback_email_subject), getString(R.string.feedback_email_body),
                    "message/rfc822", paths);
        }

        //------------------------------------------------------------------------------------

        private void handlePreferencesActions() {
            try {
                // The casts expect these types in the XML. A ClassCastException, or any exception
                // further down, is caught by the outer catch, and the preferences after that point
                // get no listener.
                mCurlEffectPreference = (CheckBoxPreference) findPreference(getString(R.string.page_curl_effect));

                mPdfReaderOptionsPreferenceCategory = (PreferenceCategory) findPreference(getString(R.string.reader_options_title));

                //---

                if (findPreference(getString(R.string.pref_info_privacy)) != null) {
                    // Each of the five info entries follows this pattern. The listener checks that
                    // the intent's Title extra equals the preference's key string, then adds
                    // ContentUrl for the Italian asset when the default locale's country is IT
                    // (case-insensitive), or the English one otherwise. Returning false lets the
                    // framework start the intent declared in the XML, which now carries the extra.
                    // For example, it_IT gives mr_privacy_it.html, while en_US and it_CH both give
                    // mr_privacy_en.html, since the country is tested and not the language.
                    findPreference(getString(R.string.pref_info_privacy)).setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    if (preference.getIntent().getStringExtra("Title")
                                            .equals(getString(R.string.pref_info_privacy))) {

                                        if (Locale.getDefault().getCountry().equalsIgnoreCase("it")) {
                                            preference.getIntent().putExtra(
                                                    "ContentUrl", "file:///android_asset/privacy/mr_privacy_it.html");
                                        } else {
                                            preference.getIntent().putExtra(
                                                    "ContentUrl", "file:///android_asset/privacy/mr_privacy_en.html");
                                        }
                                    }

                                    return false;
                                }
                            });
                }

                //---

                if (findPreference(getString(R.string.faq)) != null) {
                    // Same Title check and country rule as the privacy entry, pointing at the FAQ
                    // pages.
                    findPreference(getString(R.string.faq)).setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    if (preference.getIntent().getStringExtra("Title")
                                            .equals(getString(R.string.faq))) {

                                        if (Locale.getDefault().getCountry().equalsIgnoreCase("it")) {
                                            preference.getIntent().putExtra(
                                                    "ContentUrl", "file:///android_asset/faq/faq_it.html");
                                        } else {
                                            preference.getIntent().putExtra(
                                                    "ContentUrl", "file:///android_asset/faq/faq_en.html");
                                        }
                                    }

                                    return false;
                                }
                            });
                }

                //---

                if (findPreference(getString(R.string.pref_info_copyright)) != null) {
                    // Same pattern, pointing at the license pages.
                    findPreference(getString(R.string.pref_info_copyright)).setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    if (preference.getIntent().getStringExtra("Title")
                                            .equals(getString(R.string.pref_info_copyright))) {

                                        if (Locale.getDefault().getCountry().equalsIgnoreCase("it")) {
                                            preference.getIntent().putExtra(
                                                    "ContentUrl", "file:///android_asset/license/license_it.html");
                                        } else {
                                            preference.getIntent().putExtra(
                                                    "ContentUrl", "file:///android_asset/license/license_en.html");
                                        }
                                    }

                                    return false;
                                }
                            });
                }

                //---

                if (findPreference(getString(R.string.pref_info_sdk)) != null) {
                    // Same pattern, pointing at the PDF library notices pages.
                    findPreference(getString(R.string.pref_info_sdk)).setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    if (preference.getIntent().getStringExtra("Title")
                                            .equals(getString(R.string.pref_info_sdk))) {

                                        if (Locale.getDefault().getCountry().equalsIgnoreCase("it")) {
                                            preference.getIntent().putExtra(
                                                    "ContentUrl", "file:///android_asset/notices/pdf_it.html");
                                        } else {
                                            preference.getIntent().putExtra(
                                                    "ContentUrl", "file:///android_asset/notices/pdf_en.html");
                                        }
                                    }

                                    return false;
                                }
                            });
                }

                //---

                if (findPreference(getString(R.string.contact_us)) != null) {
                    // Same pattern, pointing at the contact pages.
                    findPreference(getString(R.string.contact_us)).setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    if (preference.getIntent().getStringExtra("Title")
                                            .equals(getString(R.string.contact_us))) {

                                        if (Locale.getDefault().getCountry().equalsIgnoreCase("it")) {
                                            preference.getIntent().putExtra(
                                                    "ContentUrl", "file:///android_asset/about/contact_it.html");
                                        } else {
                                            preference.getIntent().putExtra(
                                                    "ContentUrl", "file:///android_asset/about/contact_en.html");
                                        }
                                    }

                                    return false;
                                }
                            });
                }

                //---

                findPreference(getString(R.string.pref_send_feedback)).setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            // Unlike the info entries, this preference is used without a null
                            // check, and it returns true so no XML intent starts. Runtime
                            // permissions exist only from API 23 (M); on older releases the report
                            // is sent at once.
                            @Override
                            public boolean onPreferenceClick(Preference preference) {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    boolean writeExternalStoragePermission = ContextCompat.checkSelfPermission(getActivity(),
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                                    boolean getAccountsPermission = ContextCompat.checkSelfPermission(getActivity(),
                                            Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;

                                    // Only the missing permissions are requested. For example,
                                    // with storage granted and accounts not, the array holds just
                                    // GET_ACCOUNTS. Returning true ends the click without sending,
                                    // and onRequestPermissionsResult sends the report if the first
                                    // result is granted.
                                    if (!writeExternalStoragePermission ||
                                            !getAccountsPermission) {
                                        List<String> permissionsToAsk = new ArrayList<String>();

                                        if (writeExternalStoragePermission == false) {
                                            permissionsToAsk.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                        }

                                        if (getAccountsPermission == false) {
                                            permissionsToAsk.add(Manifest.permission.GET_ACCOUNTS);
                                        }

                                        String[] permissionsArray = new String[permissionsToAsk.size()];
                                        permissionsToAsk.toArray(permissionsArray);

                                        // The fragment's own requestPermissions sends the result
                                        // to this fragment's onRequestPermissionsResult under this
                                        // request code.
                                        requestPermissions(permissionsArray,
                                                MY_PERMISSIONS_REQUEST_CRITERIA_TO_REPORT_A_PROBLEM);
                                        return true;
                                    }
                                }

                                handleReportAProblem();
                                return true;
                            }
                        });

                //---

                if ((mCurlEffectPreference != null) && (!getResources().getBoolean(R.bool.enable_curl_effect_settings))) {
                    // Removes the whole reader options category when the
                    // enable_curl_effect_settings resource is false; the null check skips removal
                    // when the XML has no curl preference.
                    getPreferenceScreen().removePreference(mPdfReaderOptionsPreferenceCategory);
                }

                //---

                try {
                    // Shows the installed versionName as the summary. NameNotFoundException is
                    // caught here, so it does not reach the outer catch.
                    findPreference(getString(R.string.pref_app_version)).
                            setSummary(
                                    getActivity().getPackageManager().
                                            getPackageInfo(getActivity().getPackageName(), 0).versionName);

                } catch (PackageManager.NameNotFoundException e) {
                    e.getMessage();
                }

            } catch (Exception e) {
                e.getMessage();
            }
        }
    }
}
