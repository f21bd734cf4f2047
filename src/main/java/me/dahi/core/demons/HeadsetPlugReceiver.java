/*
 * Reacts to wired-plug and Bluetooth headset connection broadcasts. It records whether a headset
 * is connected in the static plugged flag, then starts or stops RecognitionService in background
 * mode according to the demon preferences. onReceive passes start_service as true only when
 * AppStaticFunctions reports the app is not running. checkStatus is static, so other code can run
 * the same decision.
 */
package me.dahi.core.demons;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.util.Log;

import me.dahi.core.AppStaticFunctions;

public class HeadsetPlugReceiver extends BroadcastReceiver {
	
	/**
	 * Because this is static, the last value written by checkStatus is visible process-wide.
	 */
	public static boolean plugged;

    public static final String[] HEADPHONE_ACTIONS = { "android.intent.action.HEADSET_PLUG", "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED" };
	
	private static final String TAG = "HeadsetPlugReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

	    Log.i(TAG, "onReceive");

		if (AppStaticFunctions.checkAppRunning(context)){
			Log.i(TAG, "app running");
			checkStatus(context, false, intent);
		}
		else{
			Log.i(TAG, "app not running");
			checkStatus(context, true, intent);
		}
	}

	public static void checkStatus(Context context, boolean start_service, Intent intent){

		AudioManager audio_manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// This is a starting guess from the audio manager; either action below overwrites it from
		// the broadcast's own state extra.
		HeadsetPlugReceiver.plugged = audio_manager.isWiredHeadsetOn();

		Log.i(TAG, "plugged : " + plugged);
        Log.i(TAG, "action : " + intent.getAction());

        if (intent.getAction().equals(HEADPHONE_ACTIONS[0])) {

            // Example: a wired unplug carries state 0, so plugged becomes false; state 1 makes it
            // true.
            int state = intent.getIntExtra("state", 0);

            if(state > 0)
                HeadsetPlugReceiver.plugged = true;
            else
                HeadsetPlugReceiver.plugged = false;
        }

        if (intent.getAction().equals(HEADPHONE_ACTIONS[1])) {

            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                    BluetoothProfile.STATE_DISCONNECTED);

            //see if phone is connected via bluetooth
            if (state == BluetoothProfile.STATE_CONNECTED) {
                HeadsetPlugReceiver.plugged = true;
            } else {
                HeadsetPlugReceiver.plugged = false;
            }
        }

        SharedPreferences prefs = context.getSharedPreferences("dahi.demons.prefs", Context.MODE_PRIVATE);
		
		// Only a connect while the app is not running may start recognition, and then only if the
		// service or headset-action preference is on.
		if(HeadsetPlugReceiver.plugged && start_service){

			if((prefs.getBoolean("dahi.demons.prefs.useservice", false) || AppStaticFunctions.readBooleanPref(prefs, "dahi.demons.prefs.action.headset", false))){

				Intent i = new Intent(Intent.ACTION_SYNC, null, context, RecognitionService.class);
				i.putExtra("mode", "background");

				Log.i(TAG, "starting service");
				context.startService(i);
			}

		}
		else{

			// Reached on a disconnect or while the app runs. With the service preference on,
			// RecognitionService is started again so it sees the new headset state; otherwise it
			// is stopped.
			if (prefs.getBoolean("dahi.demons.prefs.useservice", false)){
				Intent i = new Intent(Intent.ACTION_SYNC, null, context, RecognitionService.class);
				i.putExtra("mode", "background");

				Log.i(TAG, "changing headset state on service");
				context.startService(i);
			}
			else{

				Log.i(TAG, "stopping service");
				context.stopService(new Intent(context, RecognitionService.class));
			}
		}
	}
}
