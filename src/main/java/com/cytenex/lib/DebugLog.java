package com.cytenex.lib;

import android.util.Log;

/**
 * Debug trace of the Bluetooth library, written to the Android log.
 */
public class DebugLog {

    private static final String TAG = "CytenexLib";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
