/*
 * Keeps HeadsetPlugReceiver registered for wired and Bluetooth headset broadcasts for as long as
 * this started, unbound service lives, registering it in onCreate and unregistering it in
 * onDestroy.
 */
package me.dahi.core.demons;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class HeadsetMonitoringService extends Service {

	HeadsetPlugReceiver headsetPlugReceiver;

	@Override
	public void onCreate() {
		headsetPlugReceiver = new HeadsetPlugReceiver();

		IntentFilter filter = new IntentFilter();
        for (String action : HeadsetPlugReceiver.HEADPHONE_ACTIONS) {
            filter.addAction(action);
        }

		registerReceiver(headsetPlugReceiver, filter);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after it is killed, which registers the receiver
		// again.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(headsetPlugReceiver);
	}

}
