/*
 * Runs the back camera preview and decodes barcodes from its frames for the scanner activity. The
 * constructor opens the camera and builds the preview view, whose surface listener attaches the
 * preview and re-orients it on rotation. start and stop toggle the running flag that the frame
 * callback checks. Frames are decoded in the preview callback with ZXing, and a hit is posted to
 * the main thread, where handleResult stops the camera, sets the activity result and finishes it.
 * The reader's hints are built inside initCamera, so formats given to setBarcodeFormats take
 * effect at the next start.
 */
package com.cytenex.barcodeScanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Controls the camera on the device to display and run the scanner.
 */
class CameraController {

    private static final String TAG = CameraController.class.getSimpleName();
    /**
     * The formats the reader is told to look for while barcodeFormats is null.
     */
    private static final List<BarcodeFormat> DEFAULT_FORMATS = new ArrayList<BarcodeFormat>();

    static {
        DEFAULT_FORMATS.add(BarcodeFormat.UPC_A);
        DEFAULT_FORMATS.add(BarcodeFormat.EAN_13);
        DEFAULT_FORMATS.add(BarcodeFormat.EAN_8);
        DEFAULT_FORMATS.add(BarcodeFormat.RSS_14);
        DEFAULT_FORMATS.add(BarcodeFormat.CODE_39);
        DEFAULT_FORMATS.add(BarcodeFormat.CODE_93);
        DEFAULT_FORMATS.add(BarcodeFormat.CODE_128);
        DEFAULT_FORMATS.add(BarcodeFormat.ITF);
        DEFAULT_FORMATS.add(BarcodeFormat.CODABAR);
        DEFAULT_FORMATS.add(BarcodeFormat.QR_CODE);
        DEFAULT_FORMATS.add(BarcodeFormat.DATA_MATRIX);
        DEFAULT_FORMATS.add(BarcodeFormat.PDF_417);
    }

    private final Activity context;

    private MultiFormatReader mMultiFormatReader;
    private boolean running = false;
    private CameraPreview cameraPreview;
    private Camera camera;
    private List<BarcodeFormat> barcodeFormats;
    private int rotationResult;
    /**
     * Stays -1 until getCameraInstance opens a camera; updateRotation reads it to look up that
     * camera's mounting orientation.
     */
    private int openCamera = -1;
    /**
     * The time the preview last started, or -1 while stopped; frames within 1500 ms of it are
     * skipped.
     */
    private long startPreviewTime = -1;

    CameraController(Activity context) {
        this.context = context;
        init();
    }

    public void setBarcodeFormats(List<BarcodeFormat> barcodeFormats) {
        this.barcodeFormats = barcodeFormats;
    }

    /**
     * Opens and configures a camera only when none is held, so this can run again after release.
     * The decoder is rebuilt on every call so it picks up the current formats.
     */
    private void initCamera() {
        if (camera == null) {
            camera = getCameraInstance();
            Camera.Parameters params = camera.getParameters();
            params.setPreviewFormat(ImageFormat.YV12);
            // Auto focus is only the fallback. A continuous mode replaces it when the camera
            // supports one, and a fixed-focus camera keeps its own mode.
            List<String> supportedFocusModes = params.getSupportedFocusModes();
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            if (params.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                // Camera area coordinates run from -1000 to 1000 across the frame, so this is a 20
                // by 20 box at the centre with weight 1000.
                focusAreas.add(new Camera.Area(new Rect(-10, -10, 10, 10), 1000));
                params.setFocusAreas(focusAreas);
            }
            camera.setParameters(params);
        }
        initMultiFormatReader();
    }

    private void init() {
        initCamera();
        // Keeps the preview in step with the surface. On creation it attaches the preview, before
        // a change it stops, and after a change it recomputes the orientation, reattaches the
        // surface and starts again.
        SurfaceChangedListener surfaceChangedListener = new SurfaceChangedListener() {
            @Override
            public void created(SurfaceHolder surfaceHolder) {
                Log.d(TAG, "Surface created");
                try {
                    camera.setPreviewDisplay(surfaceHolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeChange() {
                Log.d(TAG, "Surface changed");
                stop();
            }

            @Override
            public void changed(SurfaceHolder surfaceHolder, int rotation) {
                Log.d(TAG, "Attempting rotate camera");
                stop();
                if (surfaceHolder.getSurface() == null) {
                    // preview surface does not exist
                    Log.d(TAG, "Couldn't rotate as surface is null");
                    return;
                }
                updateRotation(rotation);
                // start preview with new settings
                try {
                    camera.setPreviewDisplay(surfaceHolder);
                } catch (Exception e) {
                    Log.d(TAG, "Error starting camera preview: " + e.getMessage());
                }
                start();
            }

            private void updateRotation(int rotation) {
                Log.d(TAG, "Updating rotation: " + rotation);
                // stop preview before making changes
                try {
                    camera.stopPreview();
                } catch (Exception e) {
                    Log.d(TAG, "Error stopping preview: " + e.getMessage());
                }

                Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                android.hardware.Camera.getCameraInfo(openCamera, info);

                // The math treats rotation as degrees modulo 360. For a back camera with
                // orientation 90 and rotation 0, the result is 90. The front camera is mirrored,
                // so its sum is negated: orientation 270 with rotation 90 gives (360 - 0) % 360 =
                // 0.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    rotationResult = (info.orientation + rotation) % 360;
                    rotationResult = (360 - rotationResult) % 360;
                } else {
                    rotationResult = (info.orientation - rotation + 360) % 360;
                }
                camera.setDisplayOrientation(rotationResult);
            }
        };
        cameraPreview = new CameraPreview(context, surfaceChangedListener);
    }

    public SurfaceView getView() {
        return cameraPreview;
    }

    /**
     * running is set before the work, so a second call returns early. If opening or starting the
     * camera throws, running is reset so a later start can try again. The warm-up clock starts
     * only after the preview callback is in place.
     */
    void start() {
        Log.d(TAG, "Starting camera...");
        if (running) {
            Log.d(TAG, "Camera already running, returning");
            return;
        }
        try {
            running = true;
            initCamera();
            camera.startPreview();
            startCapture();
            startPreviewTime = System.currentTimeMillis();
        } catch (RuntimeException re) {
            Log.e(TAG, re.getMessage(), re);
            running = false;
            return;
        }
        Log.d(TAG, "Started");
    }

    void stop() {
        Log.d(TAG, "Stopping camera");
        if (!running) {
            Log.d(TAG, "Camera not running so can't stop it");
            return;
        }
        running = false;
        startPreviewTime = -1;
        // Removing the callback before stopping the preview keeps further frames from reaching the
        // decoder.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        Log.d(TAG, "Stopped");
    }

    /**
     * Setting camera to null lets a later start reopen it through initCamera.
     */
    public void release() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private void startCapture() {
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            // Per-callback state: scanning stops decodes from overlapping, and lastScan times the
            // 100 ms gap, counted from when the last attempt finished.
            private boolean scanning = false;
            private long lastScan = -1;

            @Override
            public void onPreviewFrame(byte[] data, Camera previewFrameCamera) {
                final long currentTime = System.currentTimeMillis();
                if (startPreviewTime == -1 || (currentTime - startPreviewTime < 1500)) {
                    // give camera 1.5 seconds to start up
                    return;
                }
                if (!running || scanning || currentTime - lastScan < 100) {
                    // 100 ms rate limiting
                    Log.d(TAG, "skipping frame");
                    return;
                }
                try {
                    scanning = true;
                    Camera.Parameters parameters = previewFrameCamera.getParameters();
                    Camera.Size size = parameters.getPreviewSize();
                    int width = size.width;
                    int height = size.height;
                    // At 0 or 180 degrees the frame is decoded as delivered. At any other angle
                    // the luminance plane is turned 90 degrees clockwise, and width and height are
                    // swapped to match.
                    if (rotationResult == 180 || rotationResult == 0) {
                        // get the original image
                    } else {
                        Log.d(TAG, "Rotating data");
                        byte[] rotatedData = new byte[data.length];
                        for (int y = 0; y < height; y++) {
                            for (int x = 0; x < width; x++) {
                                // Pixel (x, y) moves to row x, column height - 1 - y. With width 4
                                // and height 3, pixel (1, 0) at index 1 lands at 1*3 + 3 - 0 - 1 =
                                // 5, which is row 1, column 2 of the new 3-wide image. Only the
                                // first width*height bytes, the Y plane of YV12, are moved, and
                                // those are what the luminance source reads.
                                rotatedData[x * height + height - y - 1] = data[x + y * width];
                            }
                        }
                        int tmp = width; // Here we are swapping
                        width = height;
                        height = tmp;
                        data = rotatedData;
                    }
                    PlanarYUVLuminanceSource source;
                    try {
                        // The crop covers the whole frame and the image is not mirrored. If the
                        // constructor throws, the frame is dropped.
                        source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
                    } catch (Exception e) {
                        Log.d(TAG, e.getMessage());
                        return;
                    }
                    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                    final Result rawResult;
                    try {
                        // decodeWithState reuses the hints set in initMultiFormatReader. The reset
                        // in finally clears the decoder state whether or not a code was found.
                        rawResult = mMultiFormatReader.decodeWithState(bitmap);
                    } catch (ReaderException | NullPointerException | ArrayIndexOutOfBoundsException e) {
                        Log.e(TAG, "Exception occurred reading camera data, skipping...", e);
                        return;
                    } finally {
                        mMultiFormatReader.reset();
                    }
                    if (rawResult != null) {
                        // handleResult works on the Activity, so it is posted to the main looper
                        // instead of running in the preview callback.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                handleResult(rawResult);
                            }
                        });
                    }
                } catch (Throwable t) {
                    Log.d(TAG, t.getMessage(), t);
                } finally {
                    // This runs even on the early returns above, so a failed frame still clears
                    // the busy flag and restarts the 100 ms gap.
                    scanning = false;
                    lastScan = System.currentTimeMillis();
                }
            }
        });
    }

    private Collection<BarcodeFormat> getFormats() {
        return barcodeFormats == null ? DEFAULT_FORMATS : barcodeFormats;
    }

    private void initMultiFormatReader() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // POSSIBLE_FORMATS limits which decoders MultiFormatReader tries.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, getFormats());
        mMultiFormatReader = new MultiFormatReader();
        mMultiFormatReader.setHints(hints);
    }

    private Camera getCameraInstance() {
        // The first camera stands in when none faces back.
        int cameraId = 0;
        // Search for the back facing camera
        // get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        // for every camera check
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                Log.d(TAG, "Camera found");
                cameraId = i;
                break;
            }
        }
        // Records the id that was opened for updateRotation. A failure to open is logged and
        // rethrown unchecked, and start catches it.
        try {
            Camera c = Camera.open(cameraId); // attempt to get a Camera instance
            openCamera = cameraId;
            return c;
        } catch (Exception e) {
            Log.e(TAG, "Could not open camera", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps a touch point in view pixels to a focus box in camera coordinates. In a view 1000 wide,
     * x = 500 gives cX = 0. x = 1000 gives 1000, which is clamped to 975, so the box with half
     * size 25 spans 950 to 1000 and stays inside the range.
     */
    private Rect calculateTapArea(float x, float y) {
        // get width and height
        int width = cameraPreview.getWidth();
        int height = cameraPreview.getHeight();

        // set box size to subtract from/add to current pos
        // this is the area that is used to calculate focus point
        int focusBoxSize = 25;

        // work out x and y from screen cords and scale to be from -1000 to 1000
        int cX = Math.round(((x / width) * 2000) - 1000);
        int cY = Math.round(((y / height) * 2000) - 1000);

        int maxBoundary = 1000 - focusBoxSize;
        int minBoundary = -1000 + focusBoxSize;

        // normalise to boundaries
        if (cX > maxBoundary) {
            cX = maxBoundary;
        }
        if (cX < minBoundary) {
            cX = minBoundary;
        }
        if (cY > maxBoundary) {
            cY = maxBoundary;
        }
        if (cY < minBoundary) {
            cY = minBoundary;
        }

        return new Rect(cX - focusBoxSize, cY - focusBoxSize, cX + focusBoxSize, cY + focusBoxSize);
    }

    /**
     * True only when a camera is held and it lists torch mode. A null list of flash modes, which a
     * camera without flash reports, gives false.
     */
    public boolean supportsFlash() {
        if (camera != null) {
            Camera.Parameters p = camera.getParameters();
            List<String> modes = p.getSupportedFlashModes();
            if (modes != null) {
                return modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
            }
        }
        return false;
    }

    /**
     * Acts only while running, which is why the activity applies the torch mode after start.
     */
    void enableTorch() {
        if (!running) {
            return;
        }
        boolean supportsFlash = supportsFlash();
        if (supportsFlash) {
            Camera.Parameters p = camera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(p);
        }
    }

    void disableTorch() {
        if (!running) {
            return;
        }
        Camera.Parameters p = camera.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(p);
    }

    /**
     * Stops the preview first so no further frames are decoded. It then returns the format name,
     * such as "QR_CODE", and the text under the "format" and "data" keys that BarcodeScanner
     * reads.
     */
    private void handleResult(Result rawResult) {
        stop();

        Intent resultData = new Intent();
        resultData.putExtra("format", rawResult.getBarcodeFormat().name());
        resultData.putExtra("data", rawResult.getText());

        context.setResult(Activity.RESULT_OK, resultData);
        context.finish();
    }

}
