package com.android.grafika.gles;

import android.opengl.EGLContext;

/**
 * Stand-in for Grafika's EGL wrapper (a renderer, not rebuilt): it keeps the shared context and
 * makes no EGL calls.
 */
public class EglCore {

    private EGLContext sharedContext;

    public EglCore(EGLContext sharedContext, int flags) {
        this.sharedContext = sharedContext;
    }

    public void makeNothingCurrent() {
    }

    public void release() {
        sharedContext = null;
    }
}
