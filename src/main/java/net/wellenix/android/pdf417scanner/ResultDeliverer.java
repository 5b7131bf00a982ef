/*
 * Runs on the recognizer's handler thread after each decode and clears busy so the next frame can
 * be submitted. Unless the recognizer was stopped or a new frame is in flight, it takes the result
 * and frame under the lock and passes them to the listener outside it.
 */
package net.wellenix.android.pdf417scanner;

final class ResultDeliverer implements Runnable {
    private Pdf417Recognizer recognizer;

    ResultDeliverer(Pdf417Recognizer recognizer) {
        this.recognizer = recognizer;
    }

    public final void run() {
        this.recognizer.busy = false;
        byte[] image;
        String result;
        synchronized(this.recognizer.lock) {
            if(this.recognizer.stopped || !this.recognizer.ready) {
                return;
            }

            result = this.recognizer.pendingResult;
            image = this.recognizer.pendingImage;
            this.recognizer.pendingResult = null;
            this.recognizer.pendingImage = null;
        }

        this.recognizer.listener.onResult(image, result);
    }
}
