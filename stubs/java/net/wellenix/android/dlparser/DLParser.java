package net.wellenix.android.dlparser;

import android.content.Context;

/**
 * Stand-in for the licensed DLParser library (driver's licence barcode parser), which no registry
 * serves. Only what IDScanner uses is here. Its licence check refuses every key, and parse refuses
 * while no licence was accepted, so no data is ever parsed.
 */
public class DLParser {

    private boolean licensed = false;

    public static class DLParserException extends Exception {
        public DLParserException(String message) {
            super(message);
        }
    }

    /**
     * The fields IDScanner reads from a parsed licence.
     */
    public static class DLResult {
        public String firstName;
        public String lastName;
        public String postalCode;
    }

    public void setup(Context context, String key) throws DLParserException {
        licensed = false;
        throw new DLParserException("The DLParser licence key was rejected.");
    }

    public DLResult parse(byte[] data) throws DLParserException {
        if (!licensed) {
            throw new DLParserException("DLParser is not licensed.");
        }
        return new DLResult();
    }
}
