/*
 * Checked exception raised while validating a licence key. It carries one of the ERR_ codes, so
 * callers can tell a malformed key, an invalid key, the wrong product or package, and an expired
 * key apart.
 */
package net.wellenix.android.pdf417scanner;

public class PDF417RecognizerException extends Exception {
    public static int ERR_INVALID_KEY_FORMAT = 1;
    public static int ERR_INVALID_KEY = 2;
    public static int ERR_INVALID_PRODUCT = 3;
    public static int ERR_INVALID_PACKAGE = 4;
    public static int ERR_EXPIRED = 5;
    private final int errorCode;

    public PDF417RecognizerException(int errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public PDF417RecognizerException(int errorCode, Throwable throwable) {
        super(throwable);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
