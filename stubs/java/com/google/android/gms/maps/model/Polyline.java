// Stand-in for play-services-maps 16 (com.google.android.gms.maps.model): a path kept by the GoogleMap
// stand-in.
package com.google.android.gms.maps.model;

public final class Polyline {

    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    /**
     * Joins points with " -> "; the library's Polyline gives no such text.
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        for (LatLng point : options.getPoints()) {
            if (s.length() > 0) {
                s.append(" -> ");
            }
            s.append(point);
        }
        return s.toString();
    }
}
