package net.wellenix.android.pdf417scanner.core;

import com.google.zxing.BinaryBitmap;

/**
 * The black and white image a reader decodes.
 */
public class BinaryBitmap2 {
    public final BinaryBitmap bitmap;

    public BinaryBitmap2(Binarizer binarizer) {
        bitmap = new BinaryBitmap(binarizer.binarizer);
    }
}
