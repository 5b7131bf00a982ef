/*
 * Validates a licence key and runs PDF417 decoding of camera frames on one background thread. The
 * constructor rejects a key that fails the RSA-based check in parseKey, and start launches the
 * worker. submitImage hands over one frame at a time; RecognitionWorker decodes it and posts
 * ResultDeliverer to handler, which passes the frame and text to the listener. ready, stopped and
 * the pending image, size and result are read and written inside synchronized(lock) blocks, while
 * busy is touched only outside them.
 */
package net.wellenix.android.pdf417scanner;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

final class Pdf417Recognizer {
    // RSA modulus (129 bytes, each XOR-masked with 0x5e) of the licence verification key; replace with the real masked bytes
    private static final byte[] modulusBytes = new byte[129];
    private static final byte[] publicExponent = new byte[]{1, 0, 1};
    private Thread thread;
    private final Context context;
    final ResultListener listener;
    /**
     * The no-argument constructor ties it to the looper of the thread that builds the recognizer;
     * PDF417ScanActivity builds it in onResume, so delivery runs on the main thread.
     */
    final Handler handler = new Handler();
    /**
     * Set by submitImage and cleared only by ResultDeliverer, so no new frame is accepted until
     * the previous result has been delivered.
     */
    boolean busy = false;
    final Object lock = new Object();
    boolean stopped = false;
    /**
     * True while the worker has no frame to process; submitImage clears it and the worker sets it
     * again after decoding.
     */
    boolean ready = true;
    /**
     * Holds the frame on its way to the worker and back; the worker returns the same array with
     * the result so the listener can reuse it.
     */
    byte[] pendingImage = null;
    int imageWidth = 0;
    int imageHeight = 0;
    String pendingResult = null;
    private final Runnable workerTask = new RecognitionWorker(this);
    final Runnable deliverTask = new ResultDeliverer(this);

    Pdf417Recognizer(Context context, String liecenseKey, ResultListener listener) throws PDF417RecognizerException {
        if(context == null) {
            throw new NullPointerException("Parameter \'context\' should not be null.");
        } else {
            this.context = context;
            this.listener = listener;
            this.parseKey(liecenseKey);
        }
    }

    /**
     * Decrypts the Base64 key with a raw RSA public-key operation and parses the block. The block
     * holds a 2 marker, non-zero padding, a zero separator, an 8-byte big-endian expiry in
     * seconds, an 8-byte product id, and a UTF-8 package name filling the rest. Any mismatch
     * throws PDF417RecognizerException with the matching ERR_ code, and nothing is stored.
     */
    private void parseKey(final String base64EncodedKey) throws PDF417RecognizerException {
        byte[] buf;
        // A null or empty key skips decryption and fails with ERR_INVALID_KEY_FORMAT.
        if(base64EncodedKey != null && base64EncodedKey.length() != 0) {
            buf = Base64.decode(base64EncodedKey, 0);

            try {
                byte[] publicKeyBuf = new byte[129];

                // The modulus is unmasked into a fresh array, so the static bytes stay masked.
                for(int i = 0; i < 129; ++i) {
                    publicKeyBuf[i] = (byte)(modulusBytes[i] ^ 94);
                }

                BigInteger exponent = new BigInteger(publicExponent);
                BigInteger modulus = new BigInteger(publicKeyBuf);
                RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                PublicKey publicKey = keyFactory.generatePublic(keySpec);
                // NOPADDING returns the raw block, so the padding layout is checked by hand below;
                // mode 2 is Cipher.DECRYPT_MODE.
                Cipher cipher = Cipher.getInstance("RSA/ECB/NOPADDING");
                cipher.init(2, publicKey);
                buf = cipher.doFinal(buf);
            } catch (NoSuchPaddingException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException | InvalidKeySpecException ex) {
                throw new PDF417RecognizerException(PDF417RecognizerException.ERR_INVALID_KEY_FORMAT, ex);
            }

            ByteBuffer buffer = ByteBuffer.wrap(buf);
            buffer.order(ByteOrder.BIG_ENDIAN);
            if(buffer.remaining() < 2) {
                throw new PDF417RecognizerException(PDF417RecognizerException.ERR_INVALID_KEY_FORMAT, "To short key.");
            } else {
                // Both 0 followed by 2 and a bare 2 are accepted as the start of the block.
                byte firstByte = buffer.get();
                if(firstByte == 0) {
                    if(buffer.get() != 2) {
                        throw new PDF417RecognizerException(PDF417RecognizerException.ERR_INVALID_KEY_FORMAT, "Invalid key format");
                    }
                } else if(firstByte != 2) {
                    throw new PDF417RecognizerException(PDF417RecognizerException.ERR_INVALID_KEY_FORMAT, "Invalid key format");
                }

                // skip the padding up to the zero separator
                while(buffer.remaining() > 0 && buffer.get() != 0) {
                    ;
                }

                // Each long field needs its full 8 bytes left, and after the product id at least
                // one byte must remain for the package name.
                if(buffer.remaining() < 8) {
                    throw new PDF417RecognizerException(PDF417RecognizerException.ERR_INVALID_KEY, "Invalid key.");
                } else {
                    long expiry = buffer.getLong();
                    if(buffer.remaining() < 8) {
                        throw new PDF417RecognizerException(PDF417RecognizerException.ERR_INVALID_KEY, "Invalid key.");
                    } else {
                        long productId = buffer.getLong();
                        if(buffer.remaining() == 0) {
                            throw new PDF417RecognizerException(PDF417RecognizerException.ERR_INVALID_KEY, "Invalid key.");
                        } else {
                            byte[] packageBuf = new byte[buffer.remaining()];
                            buffer.get(packageBuf);
                            String strPackage = new String(packageBuf, Charset.forName("UTF-8"));
                            // Expiry is compared in whole seconds since the epoch. With expiry
                            // 1000, a time of 1000 s still passes and 1001 s throws ERR_EXPIRED.
                            long timeStamp = (new Date()).getTime() / 1000L;
                            if(timeStamp > expiry) {
                                throw new PDF417RecognizerException(PDF417RecognizerException.ERR_EXPIRED, "Key is expired.");
                            } else if(productId != 88254165823799L) {
                                throw new PDF417RecognizerException(PDF417RecognizerException.ERR_INVALID_PRODUCT, "Invalid product.");
                            } else {
                                String packageName = this.context.getPackageName();
                                // The key holds at most the first 100 characters of the package
                                // name, so a longer name is cut to 100 before the exact
                                // comparison.
                                if(packageName.length() > 100) {
                                    packageName = packageName.substring(0, 100);
                                }

                                if(!packageName.equals(strPackage)) {
                                    throw new PDF417RecognizerException(PDF417RecognizerException.ERR_INVALID_PACKAGE, "Invalid package name.");
                                }
                            }
                        }
                    }
                }
            }
        } else {
            throw new PDF417RecognizerException(PDF417RecognizerException.ERR_INVALID_KEY_FORMAT, "Invalid key string.");
        }
    }

    /**
     * Does nothing if a thread was already started. The thread field is never cleared, so a
     * stopped recognizer cannot be restarted and a new instance is needed.
     */
    final void start() {
        if(this.thread == null) {
            this.stopped = false;
            this.thread = new Thread(this.workerTask, "recognizer");
            this.thread.start();
        }
    }

    /**
     * Returns false without blocking when the thread was never started, a result still awaits
     * delivery, the worker is busy or the recognizer is stopped. On true, the array belongs to the
     * recognizer until the listener gets it back.
     */
    final boolean submitImage(byte[] data, int width, int height) {
        if(data == null) {
            throw new NullPointerException("Parameter \'image\' should not be null.");
        } else if(this.thread != null && !this.busy) {
            synchronized(this.lock) {
                if(!this.stopped && this.ready) {
                    this.pendingImage = data;
                    this.imageWidth = width;
                    this.imageHeight = height;
                    this.pendingResult = null;
                    this.ready = false;
                    // Wakes the worker waiting on lock.
                    this.lock.notify();
                } else {
                    return false;
                }
            }

            // Set after the lock is released; from here until ResultDeliverer runs, every call
            // returns false.
            this.busy = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets stopped and wakes the worker so it returns; any result still pending is then dropped by
     * ResultDeliverer.
     */
    final void stop() {
        if(this.thread != null) {
            synchronized(this.lock) {
                this.stopped = true;
                this.lock.notify();
            }
        }

    }
}
