package me.dahi.core.entities;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point to show on the map with its description.
 */
public class MapPoint {

    public LatLng latLng;
    public String desc;

    public MapPoint(LatLng latLng, String desc) {
        this.latLng = latLng;
        this.desc = desc;
    }
}
