package net.wellenix.android.pdf417scanner.core;

/**
 * No barcode was found in the image.
 */
public class DecodeException extends Exception {
    public DecodeException(Throwable cause) {
        super(cause);
    }
}
