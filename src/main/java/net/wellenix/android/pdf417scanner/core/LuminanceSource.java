package net.wellenix.android.pdf417scanner.core;

import com.google.zxing.PlanarYUVLuminanceSource;

/**
 * The luminance plane of a camera frame: the first width x height bytes of a YUV image.
 */
public class LuminanceSource {
    final com.google.zxing.LuminanceSource source;

    public LuminanceSource(byte[] image, int width, int height) {
        source = new PlanarYUVLuminanceSource(image, width, height, 0, 0, width, height, false);
    }
}
