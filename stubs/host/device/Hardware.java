// Device stand-in (host side, test class path): the phone's camera and voice recorder, as Robolectric
// shadows (named in src/test/resources/robolectric.properties) that do what the hardware does and
// Robolectric's own shadows leave out: the torch lights while a camera's flash is set to torch, the
// front or back camera takes the picture, a recorder creates its output file when it is prepared.
// device.Phone prints what they did.
package device;

import android.hardware.Camera;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Hardware {

    /** What the hardware did since device.Phone last looked, oldest first. */
    static final List<String> changes = new ArrayList<String>();

    @Implements(Camera.class)
    public static class CameraShadow extends ShadowCamera {
        private boolean torch;

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            super.setParameters(parameters);
            boolean on = Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
            if (on != torch) changes.add("torch: " + (on ? "on" : "off"));
            torch = on;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(getLastOpenedCameraId(), info);
            changes.add("camera: the " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back") + " camera takes a picture");
            super.takePicture(shutter, raw, jpeg);
        }
    }

    @Implements(MediaRecorder.class)
    public static class RecorderShadow extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            super.prepare();
            try {
                if (getOutputPath() != null) new File(getOutputPath()).createNewFile();
            } catch (IOException e) {
                changes.add("recorder: cannot create " + getOutputPath() + ": " + e.getMessage());
            }
        }
    }
}
