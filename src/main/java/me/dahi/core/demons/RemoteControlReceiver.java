/*
 * Turns a headset button press into a "foreground" start of RecognitionService, which toggles full
 * recognition. It acts only when the headset or background-listening preference is on, no call
 * screen is showing and the service is already running. Only the release of a headset hook or
 * play/pause key counts.
 */
package me.dahi.core.demons;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.KeyEvent;

import me.dahi.core.AppStaticFunctions;

public class RemoteControlReceiver extends BroadcastReceiver {
    public RemoteControlReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences settings = context.getSharedPreferences("dahi.demons.prefs", Context.MODE_PRIVATE);

        Log.i("RemoteControl", "onReceive");

        if (AppStaticFunctions.readBooleanPref(settings,"dahi.demons.prefs.action.headset", false)
                || settings.getBoolean("dahi.demons.prefs.useservice", false)) {

            if (AppStaticFunctions.checkCallScreen(context)) {
                /*
                call is going
                */

            } else {
                // The service is never started from here; while it is not running, presses are
                // ignored.
                if (isMyServiceRunning(context, RecognitionService.class)) {
                    Log.i("RemoteControl", "use_service = true , call screen off");
                    if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                        Log.i("RemoteControl", "action = media_button");

                        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        int code = event.getKeyCode();

                        Log.i("RemoteControl", "keycode = " + code);
                        if (code == KeyEvent.KEYCODE_HEADSETHOOK || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                            Log.i("RemoteControl", "headsethook or media_play_pause");

                            // Down and up arrive as separate broadcasts; acting only on ACTION_UP
                            // makes one press send one intent.
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                Log.i("RemoteControl", "action = up");

                                Intent ServiceIntent = new Intent(context, RecognitionService.class);
                                ServiceIntent.putExtra("mode", "foreground");
                                context.startService(ServiceIntent);

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the running services and returns true as soon as one has serviceClass's name.
     */
    private boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
