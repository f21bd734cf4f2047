package me.dahi.core;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import me.dahi.core.permissions.PermissionListener;

/**
 * Base activity: receives runtime permission results and forwards them to the listener that
 * PermissionHelper registered for the request.
 */
public class EngineActivity extends AppCompatActivity {

    private PermissionListener permissionListener;

    public void setPermissionListener(PermissionListener listener) {
        permissionListener = listener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionListener == null) {
            return;
        }
        // An empty result means the request was interrupted, which counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (granted) {
            permissionListener.permisionGranted(permissions);
        } else {
            permissionListener.permisionDenied();
        }
    }

    /** Records a usage event; there is no analytics service, so it goes to the log. */
    public void sendEvent(String category, String action) {
        Log.i("EngineActivity", "event " + category + ": " + action);
    }
}
