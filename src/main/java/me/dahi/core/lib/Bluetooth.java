/*
 * Turns the default Bluetooth adapter on or off, but only when its current state differs from the
 * request. A missing adapter or a missing permission is logged and nothing else happens.
 */
package me.dahi.core.lib;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

/**
 * Switches the default Bluetooth adapter. From Android 13 the system ignores the request for apps.
 */
public class Bluetooth {

    public static void setBluetooth(boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.e("Bluetooth", "no adapter");
            return;
        }
        try {
            // Checking isEnabled first means no request is sent when the adapter is already in the
            // wanted state.
            if (enable && !adapter.isEnabled()) {
                adapter.enable();
            } else if (!enable && adapter.isEnabled()) {
                adapter.disable();
            }
        } catch (SecurityException e) {
            Log.e("Bluetooth", "not allowed: " + e.getMessage());
        }
    }
}
