package me.dahi.core.lib;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

/**
 * Switching GPS, which Android allows only to apps holding WRITE_SECURE_SETTINGS (system apps).
 */
public class GPSUtil {

    public static boolean canToggleGPS(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Off keeps network location (battery saving mode); on turns high accuracy back on.
     */
    public static void setEnabled(Context context, boolean enable) {
        ContentResolver resolver = context.getContentResolver();
        try {
            Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE,
                    enable ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        } catch (SecurityException e) {
            Log.e("GPSUtil", "not allowed: " + e.getMessage());
        }
    }
}
