/*
 * Asks the WifiManager, taken from the application context, to switch Wi-Fi on or off. A missing
 * service, a refused request and a missing permission are each only logged.
 */
package me.dahi.core.lib;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Switches Wi-Fi. From Android 10 the system ignores the request for apps (setWifiEnabled gives false).
 */
public class Wifi {

    public static void setWifiEnabled(Context context, boolean enable) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            Log.e("Wifi", "no wifi");
            return;
        }
        try {
            // A false result means the system did not carry out the request; the caller is not
            // told.
            if (!wifi.setWifiEnabled(enable)) {
                Log.e("Wifi", "request refused");
            }
        } catch (SecurityException e) {
            Log.e("Wifi", "not allowed: " + e.getMessage());
        }
    }
}
