package com.nullwire.trace;

/**
 * Stand-in for the crash reporter library's globals (com.nullwire.trace), which no registry
 * serves: what ExceptionHandler.register fills in and Wtf reads.
 */
public class G {
    public static String APP_PACKAGE = "unknown";
    public static String APP_VERSION = "unknown";
    public static String PHONE_MODEL = "unknown";
    public static String ANDROID_VERSION = "unknown";
    public static String URL = "";
}
