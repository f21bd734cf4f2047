// Stand-in for play-services-maps 16 (com.google.android.gms.maps): told when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
