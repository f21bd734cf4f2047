/*
 * Refreshes LocationService's cached best location provider on every broadcast it receives, so the
 * next location run chooses among current providers.
 */
package me.dahi.core.demons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProvidersChangedReceiver extends BroadcastReceiver {

    public ProvidersChangedReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationService.providersChanged(context);
    }
}
