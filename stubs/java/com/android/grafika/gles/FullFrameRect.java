package com.android.grafika.gles;

/**
 * Stand-in for Grafika's full-frame quad (a renderer, not rebuilt): drawing does nothing.
 */
public class FullFrameRect {

    private Texture2dProgram program;

    public FullFrameRect(Texture2dProgram program) {
        this.program = program;
    }

    public void drawFrame(int textureId, float[] texMatrix) {
    }

    public void release(boolean doEglCleanup) {
        program = null;
    }
}
