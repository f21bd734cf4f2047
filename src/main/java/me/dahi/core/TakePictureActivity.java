/*
 * Shows a camera preview and takes one photo. The activity waits for its preview surface to exist,
 * then opens the camera facing the requested way and starts the preview. One second later it takes
 * one shot, with itself as the picture callback. The JPEG bytes go to a timestamped file, and a
 * status message shows for 1.5 s before the activity finishes. The camera field is shared by the
 * delayed shot, the save path and surface teardown; releaseCamera nulls it, so any of them may
 * release it first and later calls do nothing.
 */
package me.dahi.core;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes one photo with the front (extra "frontCamera") or back camera, saves it as
 * Pictures/Dahi_<time>.jpg in the app's storage and closes.
 */
public class TakePictureActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {

    private Camera camera;
    private TextView text;
    private boolean front;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_picture);
        // Without the extra, the back camera is used.
        front = getIntent().getBooleanExtra("frontCamera", false);
        text = (TextView) findViewById(R.id.text_camera);
        SurfaceView surface = (SurfaceView) findViewById(R.id.surface_camera);
        // The camera opens only in surfaceCreated, because setPreviewDisplay needs a live surface
        // holder.
        surface.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // If no camera faces the requested way, id stays 0 and the first camera opens; with only a
        // back camera at index 0, asking for the front one still opens the back one.
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
                break;
            }
        }
        try {
            camera = Camera.open(id);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // A moment of preview lets the camera settle before the shot.
            text.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // camera is null here if the surface was destroyed or close ran during the
                    // wait, and then no picture is taken.
                    if (camera != null) {
                        camera.takePicture(null, null, TakePictureActivity.this);
                    }
                }
            }, 1000);
        } catch (Exception e) {
            Log.e("TakePicture", "camera: " + e.getMessage());
            close("Fotoğraf çekilemedi");
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files directory is used instead.
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = getFilesDir();
        }
        // Locale.US keeps the timestamp digits ASCII whatever the device locale is.
        String name = "Dahi_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        try {
            // If the directory cannot be made, the FileOutputStream constructor throws and the
            // failure message shows.
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            out.write(data);
            out.close();
            // close also releases the camera, which is still held after the shot.
            close("Fotoğraf kaydedildi");
        } catch (IOException e) {
            Log.e("TakePicture", "save: " + e.getMessage());
            close("Fotoğraf kaydedilemedi");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing here covers the user leaving before the shot; the null check in the delayed
        // runnable then skips takePicture.
        releaseCamera();
    }

    /** Shows message briefly, then closes. */
    private void close(String message) {
        // The camera is freed first, so it is not held during the 1.5 s the message stays on
        // screen.
        releaseCamera();
        text.setText(message);
        text.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1500);
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
