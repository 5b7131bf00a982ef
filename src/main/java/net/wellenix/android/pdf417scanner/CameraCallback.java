package net.wellenix.android.pdf417scanner;

import android.hardware.Camera;

/**
 * Hands each preview frame to the activity's recognizer. A frame the recognizer does not take
 * goes straight back to the preview's buffer queue.
 */
final class CameraCallback implements Camera.PreviewCallback {
    private final PDF417ScanActivity activity;

    CameraCallback(PDF417ScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        Pdf417Recognizer recognizer = activity.recognizer;
        if ((recognizer == null || !recognizer.submitImage(data, size.width, size.height))
                && activity.preview != null) {
            activity.preview.addCallbackBuffer(data);
        }
    }
}
