// Stand-in for play-services-maps 16 (com.google.android.gms.maps): a support-library Fragment (usable
// from a layout <fragment> tag) whose view is a plain text of the map's state, on a map-coloured ground
// and in the middle of the view, where a map shows its camera's target; getMapAsync hands its GoogleMap
// stand-in.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private boolean viewCreated = false;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setBackgroundColor(Color.rgb(232, 228, 218));
        TextView text = new TextView(inflater.getContext());
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.BLACK);
        frame.addView(text, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        map.setView(text);
        viewCreated = true;
        return frame;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
        map.setView(null);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (viewCreated) {
            callback.onMapReady(map);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(map);
                }
            });
        }
    }
}
