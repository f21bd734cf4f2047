// Stand-in for play-services-maps 16 (com.google.android.gms.maps): where the camera goes, either a point
// with a zoom or a box with a padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Locale;

public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    @Override
    public String toString() {
        if (bounds != null) {
            return "sınırlar " + bounds + " boşluk " + padding;
        }
        return target + String.format(Locale.US, " z%.1f", zoom);
    }
}
