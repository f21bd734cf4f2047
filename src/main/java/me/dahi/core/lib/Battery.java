/*
 * Reads the current battery broadcast without keeping a receiver registered and builds a spoken
 * sentence from the level, the scale and the charging status. It returns null when the broadcast
 * or its extras are missing. The class holds no state.
 */
package me.dahi.core.lib;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * The battery state as a Turkish sentence to be spoken.
 */
public class Battery {

    /**
     * Read from the sticky ACTION_BATTERY_CHANGED broadcast; null when there is none.
     */
    public static String getStatus(Context context) {
        // With a null receiver, registerReceiver only returns the last sticky intent, so there is
        // nothing to unregister later.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return null;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A value of -1 means the extra was absent, and a scale of 0 is rejected so the division
        // below cannot divide by zero.
        if (level < 0 || scale <= 0) {
            return null;
        }
        // The level is scaled to a rounded percentage: for example, level 45 with scale 50 gives
        // round(90.0) = 90.
        String text = "Şarj seviyesi yüzde " + Math.round(level * 100f / scale);
        // Any other status, including -1 or unknown, adds no clause, so the sentence then gives
        // only the level.
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                text += ", şarj oluyor";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                text += ", batarya dolu";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                text += ", şarj olmuyor";
                break;
        }
        return text;
    }
}
