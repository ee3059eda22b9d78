/*
 * Configures the PDF library's maps on the worker thread the first time the app runs, then records
 * that in default shared preferences under FIRSTRUN so later runs skip it. The context is held
 * weakly, and if it has been collected the task does nothing.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.gear.mobilereplica.controller.PDFController;

import java.lang.ref.WeakReference;

public class CopyConfiguration extends BackgroundTask<Void, Void> {

    private final WeakReference<Context> mWeakContext;


    public CopyConfiguration(Context con){
        mWeakContext = new WeakReference<>(con);
    }

    @Override
    public Void call() {


        Context context = mWeakContext.get();
        if (context == null) {
            return null;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key defaults to true, so a fresh install counts as a first run.
        boolean firstRun = settings.getBoolean("FIRSTRUN", true);
        if (firstRun) {
            PDFController.getInstance().configureRadaeeLibraryMaps(context);
            SharedPreferences.Editor edit = settings.edit();
            edit.putBoolean("FIRSTRUN", false);
            // The flag is written only after configuration returns, so if configuration throws,
            // the flag stays unset and the next run tries again.
            edit.commit();
        }

        return null;
    }
}
