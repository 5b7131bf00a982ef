/*
 * Saves one frame of an OpenGL texture as a JPEG file, with all the work done inside the
 * constructor. It takes the shared EGL core from OFXEgl and makes a window surface over an
 * ImageReader's surface current. pullFrame then draws the texture into it through a vertical-flip
 * matrix, reads the RGBA pixels back and compresses them into outputFile. releaseGl frees the
 * surface and core, and OFXEgl.RestoreSurface is called last.
 */
package com.cytenex.nowpikNative;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.GLES20;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TakePhoto extends Thread {

    private int textureId;
    private int width;
    private int height;
    private File outputFile;

    private EglCore eglCore;
    private WindowSurface inputWindowSurface;
    private final float[] identityMatrix;
    private ImageReader imageReader;

    public TakePhoto(int textureId, int contextId, int width, int height, File outputFile) {
        this.textureId = textureId;
        this.width = width;
        this.height = height;
        this.outputFile = outputFile;

        // Maps y to 1 - y (scale by -1, then shift by 1), flipping the texture vertically: y=0 is
        // sampled at y=1, and y=1 at y=0.
        identityMatrix = new float[16];
        android.opengl.Matrix.setIdentityM(identityMatrix, 0);
        android.opengl.Matrix.translateM(identityMatrix, 0, 0, 1.0f, 0);
        android.opengl.Matrix.scaleM(identityMatrix, 0, 1.0f, -1.0f, 1.0f);

        eglCore = OFXEgl.Get();
        // Holds at most one image, in RGBA_8888, the byte layout that copyPixelsFromBuffer expects
        // for an ARGB_8888 bitmap.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);

        inputWindowSurface = new WindowSurface(eglCore, imageReader.getSurface(), true);
        inputWindowSurface.makeCurrent();

        // Drawing and readback need the reader surface current, so they run before releaseGl tears
        // it down.
        this.pullFrame();
        this.releaseGl();

        OFXEgl.RestoreSurface();
    }

    private void releaseGl() {
        if (inputWindowSurface != null) {
            inputWindowSurface.release();
            inputWindowSurface = null;
        }
        if (eglCore != null) {
            eglCore.release();
        }
    }

    private void pullFrame() {
        Bitmap bitmap = null;
        Bitmap cropped = null;
        Image img = null;
        FileOutputStream fos = null;
        // The shader program is built for this one capture and released right after drawing, while
        // the context is still current.
        FullFrameRect fullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glViewport(0, 0, width, height);

        fullScreen.drawFrame(textureId, identityMatrix);

        // Swapping queues the rendered frame into the ImageReader, where acquireLatestImage can
        // pick it up.
        inputWindowSurface.swapBuffers();

        fullScreen.release(true);

        try {
            img = imageReader.acquireLatestImage();
            // When no frame has arrived, returning still runs the finally block, so nothing is
            // written and resources are still freed.
            if(img == null) {
                System.out.println("Sam there was no image");
                return;
            }
            System.out.println("Sam there was an image");

            Image.Plane[] planes;
            planes = img.getPlanes();

            if (planes[0].getBuffer() == null) {
                System.out.println("Sam there was no plane buffer");
                return;
            }

            //Create bitmap
            int w = img.getWidth();
            int h = img.getHeight();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            int rowPadding = rowStride - pixelStride * width;

            // Rows can carry padding past the visible pixels, so the bitmap is widened to the full
            // row stride: width 1000, pixel stride 4 and row stride 4096 give 96 bytes of padding,
            // 24 extra pixels, and a 1024-wide bitmap.
            bitmap = Bitmap.createBitmap(w + rowPadding / pixelStride, h, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(planes[0].getBuffer());
            // Drops the padding columns and keeps the w by h image.
            cropped = Bitmap.createBitmap(bitmap, 0, 0, w, h);

            fos = new FileOutputStream(outputFile);
            cropped.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            img.close();
        } catch(Exception ex) {
            System.out.println("Sam exception in pull frame");
            ex.printStackTrace();
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if(bitmap != null) {
                bitmap.recycle();
            }
            if(cropped != null) {
                cropped.recycle();
            }
            if(img != null) {
                img.close();
            }
        }
    }

}
