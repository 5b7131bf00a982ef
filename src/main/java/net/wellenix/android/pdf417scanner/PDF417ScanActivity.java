/*
 * Full-screen activity that reads PDF417 barcodes from the camera and returns the decoded text to
 * its caller. onCreate takes the licence key from the intent and sets up an empty black container.
 * Each onResume builds a new Pdf417Recognizer, checks that a camera exists, adds the preview and
 * viewfinder views and opens the camera; onPause stops and removes all of them, so nothing
 * survives a pause. Decoded frames reach ScanResultListener, which sets RESULT_OK with the text
 * under "data" and finishes, while setup failures finish with one of the ERROR_ codes as the
 * result.
 */
package net.wellenix.android.pdf417scanner;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class PDF417ScanActivity extends FragmentActivity {
    /**
     * Result codes for setup failures; RESULT_OK matches the platform's value of -1.
     */
    public static final int ERROR_CAMERA_NOT_AVAILABLE = 2;
    public static final int ERROR_INVALID_CAMERA_NUMBER =3;
    public static final int ERROR_INVALID_CAMERA_ACCESS = 4;
    public static final int ERROR_INVALID_LICENSE_KEY = 5;
    public static final int RESULT_OK = -1;
    public static final String BARCODE_DATA = "data";
    public static final String EXTRA_LICENSE_KEY = "license_key";

    private Camera camera = null;
    private FrameLayout container = null;
    /**
     * Package-visible because ScanResultListener uses it to refocus and to return frame buffers.
     */
    CameraPreview preview = null;
    private View viewFinder = null;
    Pdf417Recognizer recognizer = null;
    private String licenseKey = "";

    /**
     * Returns null instead of throwing when the camera cannot be opened, for example when another
     * process holds it; setCamera turns that into false.
     */
    private static Camera openCamera(int index) {
        Camera camera;
        try {
            camera = Camera.open(index);
        } catch (Exception ex) {
            ex.printStackTrace();
            camera = null;
        }

        return camera;
    }

    /**
     * Release errors are printed and swallowed, so teardown in onPause always goes on.
     */
    private static void releaseCamera(Camera camera) {
        if (camera != null) {
            try {
                camera.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Overridable hook that builds the preview configuration from the default display and the
     * selected camera's CameraInfo.
     */
    protected CameraConfig customizeCamera(Camera camera, int index) {
        WindowManager windowManager = this.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
        Camera.getCameraInfo(index, cameraInfo);
        return new DisplayCameraInfo(display, cameraInfo);
    }

    /**
     * Overridable; a subclass may return null to show no overlay, and onResume checks for that.
     */
    protected View getViewFinder(LayoutInflater inflater) {
        return inflater.inflate(R.layout.viewfinder, null);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        if(intent != null) {
            // Reads the same key as EXTRA_LICENSE_KEY. A missing extra keeps the empty default,
            // which then fails the key check in onResume with ERROR_INVALID_LICENSE_KEY.
            String key = intent.getStringExtra("license_key");
            if (key != null) {
                this.licenseKey = key;
            }
        }

        // The feature must be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.container = new FrameLayout(this);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        this.container.setLayoutParams(containerParams);
        this.container.setBackgroundColor(Color.BLACK);
        this.setContentView(this.container);
    }

    protected void onPause() {
        super.onPause();
        // The preview is stopped before the camera is released, so it never keeps using a released
        // camera.
        if(this.camera != null) {
            if(this.preview != null) {
                this.preview.stopPreview();
            }

            releaseCamera(this.camera);
            this.camera = null;
        }

        // Stopping wakes the recognizer's worker thread so it exits; the field is cleared because
        // onResume always builds a new instance.
        if(this.recognizer != null) {
            this.recognizer.stop();
            this.recognizer = null;
        }

        if(this.preview != null) {
            this.container.removeView(this.preview);
            this.preview = null;
        }

        if(this.viewFinder != null) {
            this.container.removeView(this.viewFinder);
            this.viewFinder = null;
        }

    }

    protected void onResume() {
        super.onResume();

        try {
            // The licence key is checked here, on every resume. An invalid or expired key ends the
            // activity with ERROR_INVALID_LICENSE_KEY before any camera work.
            this.recognizer = new Pdf417Recognizer(this, this.licenseKey, new ScanResultListener(this));
        } catch (PDF417RecognizerException ex) {
            ex.printStackTrace();
            this.setResult(ERROR_INVALID_LICENSE_KEY);
            this.finish();
            return;
        }

        // The worker thread starts before the camera checks; if a check fails, finish leads to
        // onPause, which stops it.
        this.recognizer.start();
        // Either the back or the front camera feature is enough to continue.
        if(!this.getPackageManager().hasSystemFeature("android.hardware.camera") && !this.getPackageManager().hasSystemFeature("android.hardware.camera.front")) {
            this.setResult(ERROR_CAMERA_NOT_AVAILABLE);
            this.finish();
        } else {
            int cameraCount = Camera.getNumberOfCameras();
            if(cameraCount <= 0) {
                this.setResult(ERROR_CAMERA_NOT_AVAILABLE);
                this.finish();
            } else {
                // selectCamera returns 0 unless overridden. An index at or past cameraCount ends
                // with ERROR_INVALID_CAMERA_NUMBER, for example index 1 on a device with one
                // camera.
                int cameraIndex = this.selectCamera(cameraCount);
                if(cameraIndex >= cameraCount) {
                    this.setResult(ERROR_INVALID_CAMERA_NUMBER);
                    this.finish();
                } else {
                    ViewGroup.LayoutParams previewParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // The preview is added first and the viewfinder second, so the viewfinder is
                    // drawn on top of the camera image.
                    this.preview = new CameraPreview(this);
                    this.container.addView(this.preview, previewParams);
                    this.viewFinder = this.getViewFinder(this.getLayoutInflater());
                    if(this.viewFinder != null) {
                        ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        this.container.addView(this.viewFinder, viewParams);
                    }

                    // The preview view must already exist here, because setCamera starts it with
                    // the opened camera.
                    if(!this.setCamera(cameraIndex)) {
                        this.setResult(ERROR_INVALID_CAMERA_ACCESS);
                        this.finish();
                    }

                }
            }
        }
    }

    /**
     * Overridable hook that chooses which of cameraCount cameras to open; the default is the
     * first.
     */
    protected int selectCamera(int cameraCount) {
        return 0;
    }

    public boolean setCamera(final int index) {
        // The new camera is opened before the old one is touched, so on failure the current camera
        // stays in use and false is returned. On success the old camera is stopped and released,
        // and the preview restarts with the new camera, its configuration and a callback bound to
        // this activity.
        Camera newCamera = openCamera(index);
        if(newCamera == null) {
            return false;
        } else {
            if(this.camera != null) {
                this.preview.stopPreview();
                releaseCamera(this.camera);
            }

            this.camera = newCamera;
            this.preview.startPreview(this.camera, this.customizeCamera(this.camera, index), new CameraCallback(this));
            return true;
        }
    }
}
