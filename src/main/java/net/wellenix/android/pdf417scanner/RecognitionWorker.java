/*
 * Background loop of Pdf417Recognizer. It waits on the shared lock for a submitted frame and
 * decodes it as a PDF417 barcode outside the lock. It then stores the frame and text back, marks
 * the recognizer ready and posts the delivery task to its handler. It returns when it sees stopped
 * after waking.
 */
package net.wellenix.android.pdf417scanner;

import net.wellenix.android.pdf417scanner.core.BinaryBitmap2;
import net.wellenix.android.pdf417scanner.core.Binarizer;
import net.wellenix.android.pdf417scanner.core.DecodeException;
import net.wellenix.android.pdf417scanner.core.DecodeResult;
import net.wellenix.android.pdf417scanner.core.FormatException;
import net.wellenix.android.pdf417scanner.core.LuminanceSource;
import net.wellenix.android.pdf417scanner.core.RecognitionException;
import net.wellenix.android.pdf417scanner.core.pdf417.Pdf417Reader;

final class RecognitionWorker implements Runnable {
    private Pdf417Recognizer recognizer;

    RecognitionWorker(Pdf417Recognizer recognizer) {
        this.recognizer = recognizer;
    }

    public final void run() {
        Pdf417Reader reader = new Pdf417Reader();

        while(true) {
            byte[] image;
            int width;
            int height;
            synchronized(this.recognizer.lock) {
                // wait until an image is submitted or the recognizer is stopped
                while(this.recognizer.ready && !this.recognizer.stopped) {
                    try {
                        this.recognizer.lock.wait();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        break;
                    }
                }

                // Stop wins over a pending frame: a frame submitted just before stop is never
                // decoded.
                if(this.recognizer.stopped) {
                    return;
                }

                image = this.recognizer.pendingImage;
                width = this.recognizer.imageWidth;
                height = this.recognizer.imageHeight;
                // The fields are cleared so only this thread holds the frame while decoding runs
                // without the lock, and stop can proceed in the meantime.
                this.recognizer.pendingImage = null;
                this.recognizer.pendingResult = null;
            }

            String barcodeData;
            // Every decode failure, and a null result, becomes null text, which the listener
            // treats as a miss.
            try {
                LuminanceSource source = new LuminanceSource(image, width, height);
                BinaryBitmap2 binaryBitmap = new BinaryBitmap2(new Binarizer(source));
                DecodeResult recognizedData = Pdf417Reader.decode(binaryBitmap, null);
                if(recognizedData != null) {
                    barcodeData = recognizedData.getText();
                } else {
                    barcodeData = null;
                }
            } catch (DecodeException ex) {
                barcodeData = null;
            } catch (RecognitionException ex) {
                barcodeData = null;
            } catch (FormatException ex) {
                barcodeData = null;
            }

            // The same array goes back with the result so the listener can return it to the
            // preview. ready is set last under the lock, so ResultDeliverer sees a complete pair.
            synchronized(this.recognizer.lock) {
                this.recognizer.pendingImage = image;
                this.recognizer.pendingResult = barcodeData;
                this.recognizer.ready = true;
            }

            // Posted after the lock is released; busy stays set until the task runs, so no new
            // frame can overwrite this result first.
            this.recognizer.handler.post(this.recognizer.deliverTask);
        }
    }
}
