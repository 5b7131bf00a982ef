/*
 * Full-screen scanner screen that shows the camera preview under a viewfinder overlay, with a
 * close button and, when the camera has a torch, a torch button that cycles modes. onCreate builds
 * the views from the Intent extras, onResume starts the controller and applies the torch mode, and
 * onPause stops and releases the camera. The torch mode is kept in shared preferences across
 * launches, and in AUTO a light sensor listener switches the torch. With MOCK_CAMERA set, a static
 * image replaces the camera and no controller is made.
 */
package com.cytenex.barcodeScanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraScannerActivity extends Activity implements SensorEventListener {
    public static final String FORMATS = "FORMATS";
    public static final String MOCK_CAMERA = "MOCK_CAMERA";
    public static final String AUTO_LIGHT_SWITCH = "AUTO_LIGHT_SWITCH";
    private static final String TORCH_MODE_KEY = "TORCH_MODE";
    private static final String TAG = CameraScannerActivity.class.getSimpleName();

    private CameraController cameraController;
    private boolean mockCamera;
    private TorchMode currentTorchMode;
    private SharedPreferences sharedPref;
    private ImageButton torchButton;
    private boolean active = false;
    private boolean wasLightOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);         // Hide the window title.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);   // Set the screen to fullscreen.
        setContentView(R.layout.activity_camera_scanner);

        sharedPref = getSharedPreferences(getString(R.string.camera_preference_file), Context.MODE_PRIVATE);

        Intent intent = getIntent();
        String[] extras = intent.getStringArrayExtra(FORMATS);
        List<BarcodeFormat> barcodeFormats = null;
        Log.d(TAG, "requested formats: " + Arrays.toString(extras));
        // Any unknown name makes valueOf throw, which discards the whole list and leaves the
        // controller on its defaults, so ["QR_CODE","FOO"] gives null. Blank entries are skipped,
        // so ["", " "] gives an empty list rather than null.
        if (extras != null && extras.length > 0) {
            try {
                barcodeFormats = new ArrayList<>(13);
                for (String extra : extras) {
                    if (extra == null || extra.trim().length() <= 0) {
                        continue;
                    }
                    barcodeFormats.add(BarcodeFormat.valueOf(extra));
                    Log.d(TAG, "Adding format to use: " + BarcodeFormat.valueOf(extra));
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Could not find barcode formats", e);
                barcodeFormats = null;
            }
        }

        FrameLayout preview = findViewById(R.id.camera_preview);

        this.mockCamera = intent.getBooleanExtra(MOCK_CAMERA, false);
        if (!this.mockCamera) {
            if (cameraController == null) {
                cameraController = new CameraController(this);
            } else {
                // A view can have only one parent, so an existing preview is detached from its old
                // layout before it is added again.
                SurfaceView cameraView = cameraController.getView();
                ((FrameLayout) cameraView.getParent()).removeView(cameraView);
            }
            // This is set before onResume calls start, which builds the decoder with these
            // formats.
            cameraController.setBarcodeFormats(barcodeFormats);
            preview.addView(cameraController.getView());
        } else {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.peppers);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.addView(imageView);
        }

        ViewPortView viewPortView = new ViewPortView(this);
        preview.addView(viewPortView);

        // Convert sizes
        float scale = getResources().getDisplayMetrics().density;
        // Converts 60 dp to pixels, for example 120 px at density 2.0.
        int dpWidthInPx  = (int) (60 * scale);
        int dpHeightInPx = (int) (60 * scale);

        LinearLayout.LayoutParams sizeLayoutParams = new LinearLayout.LayoutParams(dpWidthInPx, dpHeightInPx);

        ImageButton closeCamera = new ImageButton(this);
        closeCamera.setLayoutParams(sizeLayoutParams);
        closeCamera.setBackgroundResource(R.drawable.btn_close);
        closeCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling still returns RESULT_OK, with null format and data plus a cancelled
                // flag, so the plugin answers its callback.
                Intent resultData = new Intent();
                resultData.putExtra("format", (String) null);
                resultData.putExtra("data", (String) null);
                resultData.putExtra("cancelled", true);
                setResult(Activity.RESULT_OK, resultData);
                finish();
            }
        });

        // The torch button exists only when a torch was found at creation, which needs a real
        // camera.
        if (cameraController != null && cameraController.supportsFlash()) {
            torchButton = new ImageButton(this);
            torchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleTorchMode();
                }
            });
            torchButton.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            torchButton.setLayoutParams(sizeLayoutParams);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(layoutParams);
        // The close button sits at the top left. The torch row below is laid out right to left, so
        // its button sits at the top right.
        layout.setPadding(40, 40, 0, 0);
        layout.addView(closeCamera);
        preview.addView(layout);

        // The light listener is registered only together with the torch button. In mock mode or
        // without a torch, no sensor events arrive.
        if (torchButton != null) {
            layout = new LinearLayout(this);
            layout.setLayoutParams(layoutParams);
            layout.addView(torchButton);
            layout.setPadding(0, 40, 40, 0);
            layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            preview.addView(layout);

            // get sensor manager
            SensorManager mSensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
            // get light sensor
            Sensor lightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            // register light listener
            mSensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Clearing active makes onSensorChanged and updateTorchMode ignore events while paused.
        // Releasing the camera frees it while the screen is hidden.
        active = false;
        if (!mockCamera) {
            cameraController.stop();
            cameraController.release();
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        active = true;
        if (!mockCamera) {
            // start reopens the camera that was released in onPause. The torch mode is applied
            // after it because enableTorch and disableTorch do nothing while the camera is
            // stopped.
            cameraController.start();
            updateTorchMode();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The light listener registered in onCreate ends with the activity.
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
    }

    /**
     * This needs currentTorchMode already loaded by updateTorchMode during onResume. commit writes
     * the new mode synchronously, so the next launch starts in it.
     */
    public void toggleTorchMode() {
        currentTorchMode = currentTorchMode.next();
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putString(TORCH_MODE_KEY, this.currentTorchMode.name());
        prefEditor.commit();
        updateTorchMode();
    }

    public void updateTorchMode() {
        if (active) {
            Log.d(TAG, "Updating torch mode");
            if (currentTorchMode == null) {
                // On the first call the mode comes from preferences, and AUTO is the default when
                // none is stored.
                String currentTorchModeString = sharedPref.getString(TORCH_MODE_KEY, "AUTO");
                currentTorchMode = TorchMode.valueOf(currentTorchModeString);
            }
            if (torchButton != null) {
                torchButton.setBackgroundResource(currentTorchMode.getResource());
            }
            if (!mockCamera) {
                // Neither branch runs for AUTO, which leaves the torch to onSensorChanged.
                if (TorchMode.OFF.equals(currentTorchMode)) {
                    cameraController.disableTorch();
                } else if (TorchMode.MANUAL.equals(currentTorchMode)) {
                    cameraController.enableTorch();
                }
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (active && TorchMode.AUTO.equals(currentTorchMode)) {
            try {
                float currentLightLevel = event.values[0];

                Log.d(TAG, "Light change: " + currentLightLevel);

                // The torch has two thresholds. It goes on below 10 lux with high accuracy, and
                // once on it goes off only above 20 lux with high accuracy. A reading of 15 after
                // the torch came on keeps it on. While it is off, any reading that doesn't turn it
                // on disables it again.
                if (event.accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_HIGH && currentLightLevel < 10) {
                    cameraController.enableTorch();
                    wasLightOn = true;
                } else if (wasLightOn) {
                    if (event.accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_HIGH && currentLightLevel > 20) {
                        cameraController.disableTorch();
                        wasLightOn = false;
                    }
                } else {
                    cameraController.disableTorch();
                }
            } catch (Throwable t) {
                Log.e(TAG, t.getMessage(), t);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Modes cycle OFF, AUTO, MANUAL and back to OFF. Each constant gives its successor and its
     * button drawable, and its name is the value stored in preferences.
     */
    private enum TorchMode {
        OFF() {
            @Override
            public TorchMode next() {
                return AUTO;
            }

            @Override
            public int getResource() {
                return R.drawable.btn_flash_off;
            }
        }, AUTO() {
            @Override
            public TorchMode next() {
                return MANUAL;
            }

            @Override
            public int getResource() {
                return R.drawable.btn_flash_auto;
            }
        }, MANUAL() {
            @Override
            public TorchMode next() {
                return OFF;
            }

            @Override
            public int getResource() {
                return R.drawable.btn_flash_torch;
            }
        };

        public TorchMode next() {
            return null;
        }

        public int getResource() {
            return -1;
        }
    }
}
