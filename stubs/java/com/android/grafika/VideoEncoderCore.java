package com.android.grafika;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for Grafika's video encoder (a renderer, not rebuilt): it only gives the input surface
 * that frames are drawn into.
 */
public class VideoEncoderCore {

    private final Surface inputSurface;

    public VideoEncoderCore(int width, int height, int bitRate, File outputFile) throws IOException {
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setDefaultBufferSize(width, height);
        inputSurface = new Surface(texture);
    }

    public Surface getInputSurface() {
        return inputSurface;
    }
}
