/*
 * Shows a camera's preview on this surface and feeds its frames to a CameraCallback through two
 * preallocated buffers. startPreview may come before or after the surface exists: surfaceReady
 * records whether it does, and whichever of startPreview and surfaceCreated comes second starts
 * the preview. A buffer handed to the callback leaves the camera's queue until addCallbackBuffer
 * returns it, so with both buffers out no frames are delivered.
 */
package net.wellenix.android.pdf417scanner;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The camera preview. Frames are delivered into two reused buffers, each handed back with
 * addCallbackBuffer once the recognizer is done with it.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;
    private boolean surfaceReady = false;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void startPreview(Camera camera, CameraConfig config, CameraCallback callback) {
        this.camera = camera;
        camera.setDisplayOrientation(config.getDisplayOrientation());
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        // Bytes per frame from the preview format; 640x480 in NV21, which has 12 bits per pixel,
        // gives 640 * 480 * 12 / 8 = 460800.
        int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8;
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.setPreviewCallbackWithBuffer(callback);
        if (surfaceReady) {
            showPreview();
        }
    }

    public void stopPreview() {
        if (camera != null) {
            // The callback is cleared before stopping, so no further frames go to it. camera is
            // then nulled, so addCallbackBuffer and requestAutoFocus do nothing afterwards.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera = null;
        }
    }

    public void requestAutoFocus() {
        if (camera != null) {
            try {
                // Focuses without a callback; a RuntimeException from the camera is printed and
                // otherwise ignored.
                camera.autoFocus(null);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void addCallbackBuffer(byte[] buffer) {
        // A buffer returned after stopPreview is dropped, since camera is null by then.
        if (camera != null && buffer != null) {
            camera.addCallbackBuffer(buffer);
        }
    }

    private void showPreview() {
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            showPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; the camera is not stopped here.
        surfaceReady = false;
    }
}
