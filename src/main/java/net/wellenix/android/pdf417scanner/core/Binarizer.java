package net.wellenix.android.pdf417scanner.core;

import com.google.zxing.common.HybridBinarizer;

/**
 * Turns a LuminanceSource into black and white with ZXing's hybrid binarizer.
 */
public class Binarizer {
    final com.google.zxing.Binarizer binarizer;

    public Binarizer(LuminanceSource source) {
        binarizer = new HybridBinarizer(source.source);
    }
}
