package me.dahi.core.lib;

import android.graphics.Color;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import me.dahi.core.entities.MapPoint;

/**
 * Draws places or a path on the map behind the card list. A setUp that comes before the map is
 * ready is kept and drawn when it is.
 */
public class Maps implements OnMapReadyCallback {

    private GoogleMap map;

    private String pendingType;
    private boolean pendingClear;
    private List<MapPoint> pendingPoints;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (pendingPoints != null) {
            List<MapPoint> points = pendingPoints;
            pendingPoints = null;
            setUp(pendingType, pendingClear, points);
        }
    }

    /**
     * type "showPlacesInMap": a marker per point, titled with its desc. "showPathInMap": a line
     * through the points in order, with markers at both ends. clear removes what was drawn before.
     * The camera is framed on the points.
     */
    public void setUp(String type, boolean clear, List<MapPoint> points) {
        if (map == null) {
            pendingType = type;
            pendingClear = clear;
            pendingPoints = points;
            return;
        }
        if (clear) {
            map.clear();
        }
        if (points == null || points.isEmpty()) {
            return;
        }

        if ("showPathInMap".equals(type)) {
            List<LatLng> path = new ArrayList<>();
            for (MapPoint point : points) {
                path.add(point.latLng);
            }
            map.addPolyline(new PolylineOptions().addAll(path).width(8).color(Color.BLUE));
            addMarker(points.get(0));
            if (points.size() > 1) {
                addMarker(points.get(points.size() - 1));
            }
        } else {
            for (MapPoint point : points) {
                addMarker(point);
            }
        }

        if (points.size() == 1) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(0).latLng, 15));
        } else {
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            for (MapPoint point : points) {
                bounds.include(point.latLng);
            }
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
        }
    }

    private void addMarker(MapPoint point) {
        MarkerOptions marker = new MarkerOptions().position(point.latLng);
        if (point.desc != null && !point.desc.isEmpty()) {
            marker.title(point.desc);
        }
        map.addMarker(marker);
    }
}
