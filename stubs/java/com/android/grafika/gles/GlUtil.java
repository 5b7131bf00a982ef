package com.android.grafika.gles;

/**
 * Stand-in for Grafika's GL helpers (a renderer, not rebuilt): no GL error is ever pending.
 */
public class GlUtil {

    public static void checkGlError(String op) {
    }
}
