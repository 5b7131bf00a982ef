package net.wellenix.android.pdf417scanner.core;

/**
 * The barcode could not be read as PDF417.
 */
public class FormatException extends Exception {
    public FormatException(Throwable cause) {
        super(cause);
    }
}
