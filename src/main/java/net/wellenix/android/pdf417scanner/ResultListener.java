/*
 * Receives each processed frame with its decoded text, or null text when nothing decoded.
 */
package net.wellenix.android.pdf417scanner;

interface ResultListener {
    void onResult(byte[] image, String barcodeData);
}
