/*
 * Shows a splash image that matches the current orientation and starts copying the configuration
 * in the background. After a timeout it hands control to MobileReplicaController, which migrates
 * older data and then looks up the user. The screen stays open until a CLOSE_ACTIVITY broadcast
 * arrives; the receiver then unregisters itself and finishes the activity. The receiver is
 * unregistered in onStop and registered again in onRestart. The start time is saved to app
 * preferences, and billing is initialised when the resource enables it.
 */
package it.gear.mobilereplica.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.inappmanager.PurchaseManager;
import it.gear.mobilereplica.tasks.BackgroundManager;
import it.gear.mobilereplica.tasks.CopyConfiguration;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.wki.edicolapro.R;

// Visualizza la schermata di benvenuto all'avvio
public class SplashActivity extends AppCompatActivity {
    protected boolean active = true;

    /**
     * Holds the delayed start-up work, removed at destroy if it has not run yet.
     */
    private Handler handler;

    //--------------------------------------------------------------------

    private BroadcastReceiver closeActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Setting the field to null after unregistering keeps onStop and onRestart from
                // unregistering or registering it again. The catch covers a receiver that is
                // already unregistered.
                unregisterReceiver(closeActivity);
                closeActivity = null;
            } catch (Exception e) {
                e.getMessage();
            }

            finish();
        }
    };

    //--------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.splash);

        LinearLayout splashImage = findViewById(R.id.splash_image);

        // Any orientation other than landscape or portrait leaves the layout's own background in
        // place.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            splashImage.setBackgroundResource(R.drawable.splash_land);
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            splashImage.setBackgroundResource(R.drawable.splash);

        Log.i("---SPLASH---", " Width = " + getResources().getDisplayMetrics().widthPixels +
                " Height = " + getResources().getDisplayMetrics().heightPixels +
                " Density = " + getResources().getDisplayMetrics().density +
                " DensityDpi = " + getResources().getDisplayMetrics().densityDpi +
                " SW dp = " + getResources().getConfiguration().smallestScreenWidthDp);

        (new BackgroundManager()).execute(new CopyConfiguration(this));

        // Registered in onCreate, unregistered in onStop and registered again in onRestart.
        registerReceiver(closeActivity, new IntentFilter("CLOSE_ACTIVITY"));

        handler = new Handler();
        // The runnable runs on the main thread after MRConstants.SPLASH_SCREEN_TIME_OUT
        // milliseconds. Migration runs before the user data search, and each call gets its
        // controller from getNewInstance.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                /**
                 * PER AGGIORNARE DALLA VERSIONE PRECEDENTE ALLA VERSIONE DI EDICOLA MATERIAL
                 */
                MobileReplicaController.getNewInstance().migrateToEdicolaMaterial(SplashActivity.this);

                MobileReplicaController.getNewInstance().searchUserData(SplashActivity.this);
            }
        }, MRConstants.SPLASH_SCREEN_TIME_OUT);       // Avvia le operazioni dopo due secondi

        // Salva l'istante di avvio
        SharedPreferences appPreferences =
                getSharedPreferences(getString(R.string.shared_pref_name), MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appPreferences.edit();

        // Saved as epoch milliseconds under PauseTime. commit writes synchronously on the main
        // thread before onCreate goes on.
        prefsEditor.putLong("PauseTime", System.currentTimeMillis());

        prefsEditor.commit();

        if (getResources().getBoolean(R.bool.enable_inapp_purchase))
            PurchaseManager.getInstance().initializeBilling(this);
    }

    //--------------------------------------------------------------------

    @Override
    protected void onRestart() {
        super.onRestart();
        // A null receiver means the broadcast already arrived and finished the activity, so it is
        // not registered again.
        if (closeActivity != null)
            registerReceiver(closeActivity, new IntentFilter("CLOSE_ACTIVITY"));
    }

    //--------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message on this handler, so the start-up
        // work does not run after destroy if the timeout has not yet passed.
        handler.removeCallbacksAndMessages(null);
    }

    //--------------------------------------------------------------------

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // The catch covers an unregister that the framework rejects, so onStop still
            // completes.
            if (closeActivity != null)
                this.unregisterReceiver(closeActivity);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    //--------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reads the orientation from the current resources rather than newConfig and applies the
        // same image choice as onCreate.
        LinearLayout splashImage = findViewById(R.id.splash_image);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            splashImage.setBackgroundResource(R.drawable.splash_land);
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            splashImage.setBackgroundResource(R.drawable.splash);

        super.onConfigurationChanged(newConfig);
    }
}
