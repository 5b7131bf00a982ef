/*
 * Runs ZXing's PDF417 decoder on a prepared black and white image and returns its text, turning
 * ZXing's three failures into this package's own: not found becomes DecodeException, a checksum
 * failure RecognitionException, and a format error FormatException.
 */
package net.wellenix.android.pdf417scanner.core.pdf417;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.pdf417.PDF417Reader;

import java.util.Map;

import net.wellenix.android.pdf417scanner.core.BinaryBitmap2;
import net.wellenix.android.pdf417scanner.core.DecodeException;
import net.wellenix.android.pdf417scanner.core.DecodeResult;
import net.wellenix.android.pdf417scanner.core.FormatException;
import net.wellenix.android.pdf417scanner.core.RecognitionException;

/**
 * Decodes a PDF417 barcode with ZXing's PDF417 reader.
 */
public class Pdf417Reader {

    public static DecodeResult decode(BinaryBitmap2 image, Map<DecodeHintType, ?> hints)
            throws DecodeException, RecognitionException, FormatException {
        try {
            // A new ZXing reader is made for each call; the hints are passed on unchanged and only
            // the result's text is kept.
            return new DecodeResult(new PDF417Reader().decode(image.bitmap, hints).getText());
        } catch (NotFoundException e) {
            throw new DecodeException(e);
        } catch (ChecksumException e) {
            throw new RecognitionException(e);
        } catch (com.google.zxing.FormatException e) {
            throw new FormatException(e);
        }
    }
}
