package me.dahi.core.demons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChangedReceiver extends BroadcastReceiver {

    /** Whether a network connection is up, as of the last check. */
    public static boolean connected = false;

    public ConnectivityChangedReceiver() {}

    public static void checkStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        connected = info != null && info.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        checkStatus(context);
        // LocationService keeps the active network for its own runs.
        LocationService.connectivityChanged(context);
    }
}
