/*
 * Static helpers that report whether the device is online, on Wi-Fi or in airplane mode, using the
 * system services reached through the Context passed in.
 */
package it.gear.mobilereplica.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class SettingsController {

    /**
     * These static fields are overwritten by every call and are shared by all callers, so they
     * hold only the result of the last lookup.
     */
    private static ConnectivityManager cm;
    private static NetworkInfo ni;

    /*
     * Check if the device is online or not
     */
    public static boolean isOnline(Context context) {
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ni = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null, which counts as offline.
        return (ni != null && ni.isConnected());
    }

    /*
     * Check if WiFi connection is available
     */
    public static boolean wifiConnection(Context context) {
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ni = cm.getActiveNetworkInfo();
        // The connection must also be of Wi-Fi type, so a connected mobile network returns false.
        return (ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /*
     * Check if the device in Airplane Mode or not
     */
    public static boolean airplaneMode(Context context) {
        // If the setting is missing, the default of 0 is used, which reads as airplane mode off.
        return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // May return null when no network is active.
        return cm.getActiveNetworkInfo();
    }
}
