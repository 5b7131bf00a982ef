package net.wellenix.android.pdf417scanner.core;

/**
 * The barcode failed its error check.
 */
public class RecognitionException extends Exception {
    public RecognitionException(Throwable cause) {
        super(cause);
    }
}
