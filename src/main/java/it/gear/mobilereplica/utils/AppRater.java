/*
 * Counts app launches in the default shared preferences and decides when to offer a rating dialog
 * that links to the app's store page. app_launched is meant to run once per launch. It bumps
 * launch_count, stores date_firstlaunch on the first run, and passes its pending editor to
 * showRateDialog. The dialog's buttons later write DontShowAgain, or a pushed-forward date,
 * through that same editor.
 */
package it.gear.mobilereplica.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;

import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.wki.edicolapro.R;

public class AppRater {

    /**
     * Converted at each use into 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, which still fits in an
     * int.
     */
    private final static int DAYS_UNTIL_PROMPT = 2;
    private final static int LAUNCHES_UNTIL_PROMPT = 10;

    public static void app_launched(final Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Once rating or the don't-show button sets this flag, nothing is counted anymore.
        if (prefs.getBoolean("DontShowAgain", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstlaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no date is stored yet, so the first call saves the current time;
        // remind-me-later can overwrite it later.
        if (date_firstlaunch == 0) {
            date_firstlaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstlaunch);
        }

        // Check whether we should show the rate dialog
        if (launch_count >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= date_firstlaunch || System.currentTimeMillis() >= date_firstlaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
            showRateDialog(mContext, editor);
        }

        // The listeners keep this same editor, so their later commit calls also write any edits
        // still pending in it.
        editor.commit();
    }

    /**
     * If editor is null, the buttons still act but save no choice.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        String title = mContext.getString(R.string.app_rater_title) + " " + mContext.getString(R.string.app_name);
        String content = mContext.getString(R.string.app_rater_message);
        content = content.replace("£", mContext.getString(R.string.app_name));

        OnClickListener rateListener = new OnClickListener() {
            public void onClick(View v) {
                try {
                    Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                    Intent googlePlay = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY keeps the store page out of the back stack.
                    googlePlay.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    mContext.startActivity(googlePlay);
                } catch (Exception e) {
                    // Any failure to start the store activity shows an error dialog instead, and
                    // the prompt is still marked done below.
                    new MobileReplicaDialog(mContext, mContext.getString(R.string.cannot_connect_to_app_store)).show();
                }
                if (editor != null) {
                    editor.putBoolean("DontShowAgain", true);
                    editor.commit();
                }
            }
        };
        OnClickListener remindMeLaterListener = new OnClickListener() {
            public void onClick(View v) {
                if (editor != null) {
                    // Example: clicked at time T, the stored date becomes T plus two days, so the
                    // time branch next fires at T plus four days, and the count branch at T plus
                    // two days.
                    long date_firstlaunch = System.currentTimeMillis() + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000);
                    editor.putLong("date_firstlaunch", date_firstlaunch);
                    editor.commit();
                }
            }
        };
        OnClickListener notNowListener = new OnClickListener() {
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("DontShowAgain", true);
                    editor.commit();
                }
            }
        };
        MobileReplicaDialog dialog = new MobileReplicaDialog(mContext,
                title,
                content,
                mContext.getString(R.string.app_rater_title) + " " + mContext.getString(R.string.app_name),
                rateListener,
                mContext.getString(R.string.app_rater_dont_show_button),
                notNowListener,
                mContext.getString(R.string.app_rater_remind_button),
                remindMeLaterListener
        );
        dialog.show();
    }

}
