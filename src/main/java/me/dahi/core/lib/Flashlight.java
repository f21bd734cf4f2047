/*
 * Drives the camera torch through one static Camera that stays open while the light is on.
 * Enabling opens the camera once, sets torch mode and starts the preview. Disabling sets flash
 * off, stops the preview and releases the camera. Any runtime failure also releases it, so the
 * next call starts from a closed camera.
 */
package me.dahi.core.lib;

import android.hardware.Camera;
import android.util.Log;

/**
 * The camera's torch. The camera stays open while the torch is on; turning it off releases it.
 */
public class Flashlight {

    private static Camera camera;

    public static void setEnabled(boolean enable) {
        try {
            if (enable) {
                // A repeated enable reuses the open camera. Camera.open returns null when the
                // device has no back-facing camera.
                if (camera == null) {
                    camera = Camera.open();
                }
                if (camera == null) {
                    Log.e("Flashlight", "no back camera");
                    return;
                }
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                camera.startPreview();
            } else if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (RuntimeException e) {
            Log.e("Flashlight", "camera not available: " + e.getMessage());
            // Releasing here keeps a failed setup from holding the camera away from other apps and
            // from later calls.
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    }
}
