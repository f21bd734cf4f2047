/*
 * Stops RecognitionService from its notification's close button, which runs the service's
 * onDestroy cleanup.
 */
package me.dahi.core.demons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StopReceiver extends BroadcastReceiver {
    public StopReceiver() {
    }

    /**
     * When clicked on notification close
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("StopReceiver",intent.toString());
        Intent stopIntent = new Intent(context, RecognitionService.class);
        context.stopService(stopIntent);
    }
}
