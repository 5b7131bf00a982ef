package com.android.grafika.gles;

import android.view.Surface;

/**
 * Stand-in for Grafika's EGL window surface (a renderer, not rebuilt): it wraps the Surface that
 * frames would be drawn into and releases it when asked to.
 */
public class WindowSurface {

    private Surface surface;
    private final boolean releaseSurface;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    public void makeCurrent() {
    }

    public void swapBuffers() {
    }

    public void setPresentationTime(long nsecs) {
    }

    public void release() {
        if (surface != null && releaseSurface) {
            surface.release();
        }
        surface = null;
    }
}
