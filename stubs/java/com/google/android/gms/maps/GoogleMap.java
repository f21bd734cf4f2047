// Stand-in for play-services-maps 16 (com.google.android.gms.maps): no map is drawn. The map keeps the
// markers, the paths and the camera it is given and writes them as plain text into the view of its
// SupportMapFragment.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private CameraUpdate camera;
    private TextView view;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        show();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        show();
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        show();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        show();
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once here, with no animation as on the real map.
        moveCamera(update);
    }

    void setView(TextView view) {
        this.view = view;
        show();
    }

    String describe() {
        StringBuilder s = new StringBuilder("Harita: işaretler: ");
        s.append(markers.isEmpty() ? "yok" : join(markers));
        s.append("; yol: ").append(polylines.isEmpty() ? "yok" : join(polylines));
        s.append("; kamera: ").append(camera == null ? "yok" : camera.toString());
        return s.toString();
    }

    private static String join(List<?> items) {
        StringBuilder s = new StringBuilder();
        for (Object item : items) {
            if (s.length() > 0) {
                s.append(" | ");
            }
            s.append(item);
        }
        return s.toString();
    }

    private void show() {
        final TextView target = view;
        if (target == null) {
            return;
        }
        final String text = describe();
        // Calls from other threads are accepted and the text is posted to the main looper, whereas
        // the real map must be used from the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            target.setText(text);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.setText(text);
                }
            });
        }
    }
}
