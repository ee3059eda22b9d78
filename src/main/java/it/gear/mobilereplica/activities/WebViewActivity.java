/*
 * Opens the URL passed in the "urlToOpen" extra in a Cordova web view, and closes when Back is
 * released.
 */
package it.gear.mobilereplica.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import it.gear.wki.edicolapro.R;

import org.apache.cordova.CordovaActivity;

public class WebViewActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        super.init();

        //setto il portrait only
        if (getResources().getBoolean(R.bool.portrait_only)) {
            // The portrait_only resource decides the lock, so it can differ by device
            // configuration.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();
        String url = extras.getString("urlToOpen");
        loadUrl(url);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the press and the release of Back are consumed, so default back handling never
        // runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { // Capture back key
            if(event.getAction() == KeyEvent.ACTION_UP){ // Trigger after completion
                finish();
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }
}
