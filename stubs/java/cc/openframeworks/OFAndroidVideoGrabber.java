package cc.openframeworks;

import android.hardware.Camera;

/**
 * Stand-in for the openFrameworks engine's video grabber: it hands out the camera the engine grabs
 * from.
 */
public class OFAndroidVideoGrabber {

    private final Camera camera;

    public OFAndroidVideoGrabber(Camera camera) {
        this.camera = camera;
    }

    public Camera getCamera() {
        return camera;
    }
}
