/*
 * Forwards messages at fixed java.util.logging levels to a logger named after the class, so
 * root-level handlers receive them.
 */
package com.cytenex;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NowpikNativeLogger {
    private static final String TAG = NowpikNativeLogger.class.getSimpleName();
    private static final Logger log = Logger.getLogger(TAG);

    int refid;

    NowpikNativeLogger(int refid) {
        this.refid = refid;
    }

    public void verbose(String message) {
        // Level.ALL has the lowest int value, so these messages pass only where the logger allows
        // everything.
        log.log(Level.ALL, message);
    }

    public void info(String message) {
        log.log(Level.INFO, message);
    }

    public void warning(String message) {
        log.log(Level.WARNING, message);
    }

    public void error(String message) {
        log.log(Level.SEVERE, message);
    }

    public void fatal(String message) {
        log.log(Level.SEVERE, message);
    }
}
