/*
 * Handles recognition results for PDF417ScanActivity. A decoded text ends the activity with
 * RESULT_OK. Misses are counted to trigger an occasional refocus, and each missed frame's buffer
 * is handed back to the preview for reuse.
 */
package net.wellenix.android.pdf417scanner;

import android.content.Intent;

final class ScanResultListener implements ResultListener {
    private long lastFailureTime;
    private int failureCount;
    private boolean throttled;
    private PDF417ScanActivity activity;

    ScanResultListener(PDF417ScanActivity activity) {
        this.activity = activity;
        this.throttled = false;
        this.failureCount = 0;
        // The timing window starts at construction, so the first refocus comes no sooner than 3 s
        // after it.
        this.lastFailureTime = System.currentTimeMillis();
    }

    public final void onResult(byte[] image, String barcodeData) {
        if(barcodeData != null) {
            Intent intent = new Intent();
            intent.putExtra(PDF417ScanActivity.BARCODE_DATA, barcodeData);
            this.activity.setResult(PDF417ScanActivity.RESULT_OK, intent);
            this.activity.finish();
        } else {
            ++this.failureCount;
            long currentTime = System.currentTimeMillis();
            long timeDelta = currentTime - this.lastFailureTime;
            // after repeated failures over a few seconds, ask the preview to refocus
            if(this.failureCount > 5 && timeDelta > 3000L || this.failureCount > 2 && timeDelta > 4000L) {
                this.failureCount = 0;
                this.throttled = false;
                this.lastFailureTime = currentTime;
                if(this.activity.preview != null) {
                    this.activity.preview.requestAutoFocus();
                }
            }

            if(this.activity.preview != null) {
                // Only a miss returns the buffer; on success the activity finishes and the frame
                // is not reused.
                this.activity.preview.addCallbackBuffer(image);
            }
        }

    }
}
