/*
 * Dexter single-permission listener that writes each result to the debug log together with the
 * response, and does nothing else on grant, denial or rationale.
 */
package me.dahi.core;

import android.util.Log;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

public class DahiPermissionListener implements PermissionListener {

    private static String TAG = "DahiPermissionListener";

    private final DahiActivity activity;

    public DahiPermissionListener(DahiActivity mActivity) {
        activity = mActivity;
    }

    @Override
    public void onPermissionGranted(PermissionGrantedResponse response) {
        Log.d(TAG, "onPermissionGranted" + response);
    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        Log.d(TAG, "onPermissionDenied" + response);
    }

    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
        // The rationale request and its token are logged together on one line.
        Log.d(TAG, "onPermissionRationaleShouldBeShown" + permission + "  " + token);
    }
}
