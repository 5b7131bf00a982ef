/*
 * Records an OpenGL texture, plus microphone audio, to an MPEG-4 file. startRecording sets up a
 * MediaRecorder and wraps its input surface as an EGL window surface on the shared core from
 * OFXEgl. Each doFrame call draws the texture into that surface, so the caller paces the video.
 * stopRecording ends the file and frees the recorder, program, surface and core. Calls must go
 * constructor, startRecording, doFrame, then stopRecording; doFrame does nothing while not
 * recording.
 */
package com.cytenex.nowpikNative;

import android.media.MediaRecorder;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;

import java.io.File;
import java.io.IOException;

public class VideoRecorder {
    private MediaRecorder recorder;
    private int width;
    private int height;
    private File outputFile;
    private EglCore eglCore;
    private int textureId;
    private WindowSurface inputWindowSurface;
    private FullFrameRect fullScreen;
    private final float[] identityMatrix;
    private boolean isRecording = false;
    GLSurfaceView glSurfaceView;

    public VideoRecorder(int textureId, int contextId, int width, int height, File outputFile) {
        this.textureId = textureId;
        this.width = width;
        this.height = height;
        this.outputFile = outputFile;

        // Same vertical flip as the photo path: y maps to 1 - y.
        identityMatrix = new float[16];
        android.opengl.Matrix.setIdentityM(identityMatrix, 0);
        android.opengl.Matrix.translateM(identityMatrix, 0, 0, 1.0f, 0);
        android.opengl.Matrix.scaleM(identityMatrix, 0, 1.0f, -1.0f, 1.0f);

        eglCore = OFXEgl.Get();
    }

    public void startRecording() {
        recorder = new MediaRecorder();
        // MediaRecorder needs sources set before the output format, and encoders and sizes set
        // after it.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // 8,000,000 bits per second, i.e. 8 Mbps video.
        recorder.setVideoEncodingBitRate(800 * 10000);
        recorder.setVideoFrameRate(30);
        recorder.setVideoSize(width, height);
        recorder.setAudioEncodingBitRate(44800);
        recorder.setOutputFile(outputFile.getAbsolutePath());
        try {
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            throw new RuntimeException(e);
        }

        // The recorder's input surface exists only after prepare, so the EGL surface is made here.
        inputWindowSurface = new WindowSurface(eglCore, recorder.getSurface(), true);
        recorder.start();
        isRecording = true;
    }

    public void stopRecording() {
        isRecording = false;
        try {
            // stop throws when no usable data was recorded; the finally block still releases
            // everything before the wrapped exception propagates.
            recorder.stop();
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            recorder.reset();
            recorder.release();
            recorder = null;
            releaseGl();
        }
    }

    public void doFrame() {
        if(isRecording) {
            inputWindowSurface.makeCurrent();

            // Created on the first frame, while the recorder surface is current, and reused for
            // later frames.
            if(fullScreen == null) {
                fullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
            }

            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            GLES20.glViewport(0, 0, width, height);

            fullScreen.drawFrame(textureId, identityMatrix);

            inputWindowSurface.swapBuffers();
        }
    }

    private void releaseGl() {
        // The recorder surface is made current so that the program is deleted in its own context.
        inputWindowSurface.makeCurrent();

        if(fullScreen != null) {
            fullScreen.release(true);
            fullScreen = null;
        }
        if (inputWindowSurface != null) {
            inputWindowSurface.release();
            inputWindowSurface = null;
        }

        if (eglCore != null) {
            eglCore.release();
        }
    }

}
