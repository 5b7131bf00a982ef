package net.wellenix.android.pdf417scanner.core;

/**
 * The text of a decoded barcode.
 */
public class DecodeResult {
    private final String text;

    public DecodeResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
