package com.cytenex.barcodeScanner;

import android.view.SurfaceHolder;

/**
 * Listener class used to be notified when the surface view changes.
 */
public interface SurfaceChangedListener {

    /**
     * This is called when the surface is created.
     *
     * @param surfaceHolder holder for the surface.
     */
    public abstract void created(SurfaceHolder surfaceHolder);

    /**
     * Called before the surface changes.
     */
    public abstract void beforeChange();

    /**
     * Called when the surface is changed.
     *
     * @param surfaceHolder holder for the surface.
     * @param rotation screen rotation.
     */
    public abstract void changed(SurfaceHolder surfaceHolder, int rotation);

}
