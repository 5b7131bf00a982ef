package net.wellenix.android.pdf417scanner;

/**
 * How the preview is set up for one camera: the clockwise rotation, in degrees, that turns its
 * frames upright on the display.
 */
public abstract class CameraConfig {
    public abstract int getDisplayOrientation();
}
