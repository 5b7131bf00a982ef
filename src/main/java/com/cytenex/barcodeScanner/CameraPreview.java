/*
 * Wraps a SurfaceView so that a SurfaceChangedListener hears when its surface is created and each
 * time it changes. On a change the listener first gets beforeChange, then changed with the holder
 * and the display rotation as 0, 90, 180 or 270 degrees. Destruction of the surface is not passed
 * on.
 */
package com.cytenex.barcodeScanner;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * The camera preview surface. It reports its surface's life to a SurfaceChangedListener: created,
 * before a change, and after the change with the display rotation in degrees.
 */
class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final SurfaceChangedListener surfaceChangedListener;

    CameraPreview(Context context, SurfaceChangedListener surfaceChangedListener) {
        super(context);
        this.surfaceChangedListener = surfaceChangedListener;
        // Registering this view as its holder's callback is what makes the three surface methods
        // below run at all.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceChangedListener.created(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // beforeChange is called first on every change, so the listener always sees the two calls
        // in this fixed order.
        surfaceChangedListener.beforeChange();
        surfaceChangedListener.changed(holder, getRotationDegrees());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Maps the display's rotation constant to degrees; any value other than the three listed,
     * ROTATION_0 included, gives 0.
     */
    private int getRotationDegrees() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
