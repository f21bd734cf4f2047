package me.dahi.core.lib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * The device position from the last known fixes of the enabled providers. It registers no listener,
 * so it needs no Looper; each gotLocation() reads the fixes again.
 */
public class GPS {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private Context context;
    private LocationManager manager;
    private double latitude;
    private double longitude;

    public GPS(Context context) {
        this.context = context;
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        gotLocation();
    }

    /**
     * True when location permission is held and a provider is enabled.
     */
    public boolean canGetLocation() {
        if (manager == null || !hasPermission()) {
            return false;
        }
        for (String provider : PROVIDERS) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    return true;
                }
            } catch (IllegalArgumentException | SecurityException ignored) {
            }
        }
        return false;
    }

    /**
     * Takes the newest last known fix of the enabled providers; false when there is none.
     */
    public boolean gotLocation() {
        if (manager == null || !hasPermission()) {
            return false;
        }
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                if (!manager.isProviderEnabled(provider)) {
                    continue;
                }
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (IllegalArgumentException | SecurityException e) {
                Log.e("GPS", provider + ": " + e.getMessage());
            }
        }
        if (best == null) {
            return false;
        }
        latitude = best.getLatitude();
        longitude = best.getLongitude();
        return true;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
