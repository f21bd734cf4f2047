package me.dahi.core.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment whose view can be handed touches from elsewhere: the list's transparent first row
 * forwards its touches to mTouchView, so the map behind the list can be moved.
 */
public class TouchableMapFragment extends SupportMapFragment {

    public View mTouchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout wrapper = new FrameLayout(getActivity());
        wrapper.addView(mapView);
        mTouchView = wrapper;
        return wrapper;
    }
}
