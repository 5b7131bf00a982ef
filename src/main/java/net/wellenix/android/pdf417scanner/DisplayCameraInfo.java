package net.wellenix.android.pdf417scanner;

import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;

/**
 * The CameraConfig of a camera shown on a display: its preview turns by the camera's mounting
 * orientation less the display's rotation, mirrored for a front camera.
 */
public class DisplayCameraInfo extends CameraConfig {
    private final int displayOrientation;

    public DisplayCameraInfo(Display display, Camera.CameraInfo cameraInfo) {
        int degrees;
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        } else {
            displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
        }
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }
}
