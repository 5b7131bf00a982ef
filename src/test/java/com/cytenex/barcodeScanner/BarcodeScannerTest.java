/*
 * Drives the BarcodeScanner plugin and its CameraScannerActivity on Robolectric's camera. A test
 * calls scan with its own result recorder and starts the scanner from the Intent the plugin asked
 * for. It then feeds the scanner synthetic preview frames or clicks its buttons, and hands the
 * scanner's result back to the Cordova activity so the plugin answers. TorchCamera shapes the
 * camera's parameters: it offers a torch flash mode, and focus modes that each test sets through a
 * static field which setUp resets. The camera, its controller and the tap-area method are private,
 * so tests reach them by reflection.
 */
package com.cytenex.barcodeScanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cytenex.app.CordovaHost;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * Every test here runs with TorchCamera as Camera's shadow, so each camera the scanner opens
 * reports the parameters built below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BarcodeScannerTest.TorchCamera.class)
public class BarcodeScannerTest {

    /**
     * The device's back camera: Robolectric's camera with a torch among its flash modes, which,
     * as a device does, refuses a focus mode that it does not offer.
     */
    @Implements(Camera.class)
    public static class TorchCamera extends ShadowCamera {
        /**
         * The focus modes the camera offers, as Camera.Parameters' comma-separated list; it is
         * static so a test can set it before the scanner opens the camera, and setUp puts it back
         * to auto for the next test.
         */
        static String focusModes = "auto";

        @Override
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // Adds torch to the supported flash modes, so FLASH_MODE_TORCH is a value the torch
            // test can expect the scanner to set.
            parameters.set("flash-mode-values", "auto,on,off,torch");
            parameters.set("focus-mode-values", focusModes);
            // When the current focus mode is not offered, it is replaced by focusModes; that
            // string is a valid mode name only while it holds a single mode, as both values used
            // here do.
            if (!parameters.getSupportedFocusModes().contains(parameters.getFocusMode())) {
                parameters.setFocusMode(focusModes);
            }
            return parameters;
        }

        @Override
        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // Refuses, as a device does, parameters that ask for a focus mode outside focusModes;
            // with fixed only, a scanner that sets auto focus fails here.
            if (!parameters.getSupportedFocusModes().contains(parameters.getFocusMode())) {
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(parameters);
        }
    }

    /**
     * Preview frame size in pixels; frames and the encoded barcodes both use it, so a code fills
     * the frame.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        TorchCamera.focusModes = "auto";
        // A back camera with its sensor mounted at 90 degrees, registered as id 0 before the host
        // starts the app; the rotation test expects this mount to give a display orientation of
        // 90.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        host = new CordovaHost();
    }

    /** Runs scan and starts the scanner activity with the Intent the plugin asked for. */
    private ActivityController<CameraScannerActivity> scan(CordovaHost.Results results, String args) throws Exception {
        // Calls the plugin directly rather than through CordovaHost.exec, so the caller's own
        // recorder gets the answer, which only arrives after deliver.
        results.handled = host.plugin("BarcodeScanner").execute("scan", new org.json.JSONArray(args), results);
        // Peeks rather than takes the request, so deliver can still take it and answer it.
        Intent request = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        // setup runs the scanner through create, start and resume with that Intent, as Android
        // would start it.
        return Robolectric.buildActivity(CameraScannerActivity.class, request).setup();
    }

    /** Hands the scanner's result back to the Cordova activity, as Android does. */
    private void deliver(CameraScannerActivity scanner) {
        // Takes the pending request so its Intent identifies the result; receiveResult then passes
        // the scanner's result code and Intent to the Cordova activity, from which the plugin
        // sends its answer to the recorder.
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        shadowOf(host.activity).receiveResult(request.intent, shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
    }

    /**
     * Builds a preview frame of 4:2:0 YUV size, 640 × 480 × 3 / 2 = 460800 bytes; only the
     * luminance plane, the first 307200 bytes, is filled, with black as 0 and white as 255, and
     * the colour bytes stay 0. When transposed, the matrix must be HEIGHT wide and one row tall:
     * row y takes matrix column HEIGHT - 1 - y, so row 0 reads column 479 and row 479 reads column
     * 0, and the bars lie across the frame.
     */
    private static byte[] frame(BitMatrix matrix, boolean transposed) {
        byte[] data = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                boolean black = transposed ? matrix.get(HEIGHT - 1 - y, 0) : matrix.get(x, y);
                data[y * WIDTH + x] = (byte) (black ? 0 : 255);
            }
        }
        return data;
    }

    /**
     * Reads the scanner's private cameraController field.
     */
    private static CameraController controller(CameraScannerActivity scanner) throws Exception {
        Field controller = CameraScannerActivity.class.getDeclaredField("cameraController");
        controller.setAccessible(true);
        return (CameraController) controller.get(scanner);
    }

    /**
     * The Camera held in the controller's private camera field.
     */
    private static Camera cameraOf(CameraScannerActivity scanner) throws Exception {
        Field camera = CameraController.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(controller(scanner));
    }

    /**
     * That camera's shadow, a TorchCamera, through which tests send preview frames and read the
     * display orientation and preview state.
     */
    private static ShadowCamera camera(CameraScannerActivity scanner) throws Exception {
        return Shadow.extract(cameraOf(scanner));
    }

    @Test
    public void qrCodeInAPreviewFrameAnswersItsTextAndFormat() throws Exception {
        CordovaHost.Results results = new CordovaHost.Results(host.webView);
        ActivityController<CameraScannerActivity> scanner = scan(results, "[[\"QR_CODE\"], false]");
        Intent request = scanner.getIntent();
        // The formats array from the arguments must reach the scanner unchanged as the FORMATS
        // extra.
        assertArrayEquals(new String[] {"QR_CODE"}, request.getStringArrayExtra(CameraScannerActivity.FORMATS));

        // The QR code is encoded at the frame's full size, so its modules fill the luminance plane
        // untransposed.
        JSONObject answer = answerFor(scanner.get(), results,
                frame(new QRCodeWriter().encode("cytenex", BarcodeFormat.QR_CODE, WIDTH, HEIGHT), false));
        assertEquals("cytenex", answer.getString("text"));
        assertEquals("QR_CODE", answer.getString("format"));
    }

    /** The plugin's answer to a preview frame that comes after the scanner's start-up delay. */
    private JSONObject answerFor(CameraScannerActivity scanner, CordovaHost.Results results, byte[] frame) throws Exception {
        // A wall-clock sleep, not looper time, past the scanner's start-up delay; the test expects
        // a frame sent after it to be decoded.
        Thread.sleep(1600);
        // Hands the frame to the preview callback the scanner registered; idle then runs any work
        // posted to the main looper.
        camera(scanner).invokePreviewCallback(frame);
        CordovaHost.idle();
        // A decoded frame must make the scanner finish with its result before deliver can pass
        // that result on.
        assertTrue(scanner.isFinishing());
        deliver(scanner);
        // The recorder's last result carries the answer as a JSON object string.
        return new JSONObject(results.last().getMessage());
    }

    @Test
    public void unknownFormatsFallBackToTheDefaultsAndTurnedFramesAreRotatedUpright() throws Exception {
        CordovaHost.Results results = new CordovaHost.Results(host.webView);
        // Passes only an unknown format name; the test still expects an EAN-13 code to be read.
        ActivityController<CameraScannerActivity> scanner = scan(results, "[[\"NOT_A_FORMAT\"]]");
        // The display turns while the camera's sensor is mounted at 90 degrees.
        CameraPreview preview = (CameraPreview) ((ViewGroup) scanner.get().findViewById(R.id.camera_preview)).getChildAt(0);
        // A real Surface over a new SurfaceTexture, for the camera preview to attach to.
        Surface surface = new Surface(new SurfaceTexture(0));
        // A SurfaceHolder proxy that answers getSurface with that Surface and null for every other
        // method, which is all this surfaceChanged call needs from it.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) ->
                        method.getName().equals("getSurface") ? surface : null);
        // Reports a 640 by 480 surface in format 0, which makes the preview set the camera's
        // display orientation.
        preview.surfaceChanged(holder, 0, WIDTH, HEIGHT);
        assertEquals(90, camera(scanner.get()).getDisplayOrientation());

        // The sensor sees the barcode's bars lying across the frame.
        BitMatrix ean = new EAN13Writer().encode("5901234123457", BarcodeFormat.EAN_13, HEIGHT, 1);
        // The EAN-13 code is encoded HEIGHT modules wide and one module tall, then transposed into
        // frame rows, so the scanner must turn the frame upright to find the bars.
        JSONObject answer = answerFor(scanner.get(), results, frame(ean, true));
        assertEquals("5901234123457", answer.getString("text"));
        assertEquals("EAN_13", answer.getString("format"));
    }

    @Test
    public void closeButtonAnswersAnEmptyObject() throws Exception {
        CordovaHost.Results results = new CordovaHost.Results(host.webView);
        ActivityController<CameraScannerActivity> scanner = scan(results, "[]");
        // The preview's third child holds the close button as its first child; clicking it should
        // finish the scanner without a code.
        ViewGroup preview = scanner.get().findViewById(R.id.camera_preview);
        ((ViewGroup) preview.getChildAt(2)).getChildAt(0).performClick();
        assertTrue(scanner.get().isFinishing());
        deliver(scanner.get());
        // A closed scanner answers with an empty JSON object, not an error.
        assertEquals("{}", results.last().getMessage());
    }

    @Test
    public void torchButtonCyclesItsModesAndTheLightSensorDrivesTheTorchInAuto() throws Exception {
        SensorManager sensors = (SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // Added before the scanner starts, so it can register for this sensor's light events.
        shadowOf(sensors).addSensor(light);
        ActivityController<CameraScannerActivity> scanner = scan(new CordovaHost.Results(host.webView), "[[], true]");
        ViewGroup preview = scanner.get().findViewById(R.id.camera_preview);
        // The torch button is the first child of the preview's fourth child.
        View torch = ((ViewGroup) preview.getChildAt(3)).getChildAt(0);
        // The torch mode is saved in the shared preferences file named by camera_preference_file,
        // which each click is checked against.
        android.content.SharedPreferences preferences = scanner.get().getSharedPreferences(
                scanner.get().getString(R.string.camera_preference_file), Context.MODE_PRIVATE);

        // Each click moves the torch to the next mode: MANUAL turns it on, OFF turns it off, and
        // AUTO hands it to the light sensor.
        torch.performClick();
        assertEquals("MANUAL", preferences.getString("TORCH_MODE", null));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(scanner.get()));
        torch.performClick();
        assertEquals("OFF", preferences.getString("TORCH_MODE", null));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(scanner.get()));
        torch.performClick();
        assertEquals("AUTO", preferences.getString("TORCH_MODE", null));

        // In AUTO the light level decides: 5 lux turns the torch on, 15 lux leaves it on as 5 lux
        // set it, and 25 lux turns it off; the test checks only these three points.
        shadowOf(sensors).sendSensorEventToListeners(lightEvent(light, 5f));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(scanner.get()));
        shadowOf(sensors).sendSensorEventToListeners(lightEvent(light, 15f));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(scanner.get()));
        shadowOf(sensors).sendSensorEventToListeners(lightEvent(light, 25f));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(scanner.get()));

        // Pausing, stopping and destroying the scanner must unregister the activity as a sensor
        // listener.
        scanner.pause().stop().destroy();
        assertFalse(shadowOf(sensors).hasListener(scanner.get()));
    }

    @Test
    public void aFixedFocusFrontCameraIsOpenedWhenNoneFacesBack() throws Exception {
        // Removes the back camera from setUp, so the only camera is a front one at id 0.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // Fixed focus only: TorchCamera throws on parameters that ask for any other mode, so a
        // running preview shows the scanner kept to what this camera offers.
        TorchCamera.focusModes = "fixed";
        CameraScannerActivity scanner = scan(new CordovaHost.Results(host.webView), "[]").get();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(camera(scanner).isPreviewing());
    }

    /**
     * A light event carrying one value, the lux level, at high accuracy.
     */
    private static SensorEvent lightEvent(Sensor light, float lux) {
        return SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {lux})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(1).build();
    }

    /**
     * Reads the flash mode back through TorchCamera's getParameters, so it reflects what the
     * scanner last set.
     */
    private static String flashMode(CameraScannerActivity scanner) throws Exception {
        return cameraOf(scanner).getParameters().getFlashMode();
    }

    @Test
    public void mockCameraShowsTheStillImageWithoutOpeningACamera() throws Exception {
        // MOCK_CAMERA is set on an Intent built here, without going through the plugin.
        Intent intent = new Intent(host.activity, CameraScannerActivity.class)
                .putExtra(CameraScannerActivity.MOCK_CAMERA, true);
        CameraScannerActivity scanner = Robolectric.buildActivity(CameraScannerActivity.class, intent).setup().get();
        ViewGroup preview = scanner.findViewById(R.id.camera_preview);
        // With the mock, the preview's first child is an image of the peppers drawable instead of
        // a camera view, and the preview holds three children.
        ImageView still = (ImageView) preview.getChildAt(0);
        assertEquals(R.drawable.peppers, shadowOf(still.getDrawable()).getCreatedFromResId());
        assertEquals(3, preview.getChildCount());
    }

    @Test
    public void tapAreaIsAFiftyUnitBoxKeptInsideTheCameraArea() throws Exception {
        ActivityController<CameraScannerActivity> scanner = scan(new CordovaHost.Results(host.webView), "[]");
        CameraController controller = controller(scanner.get());
        SurfaceView preview = controller.getView();
        // Lays the preview out at 1000 by 1000 pixels, so tap positions map onto the camera's
        // -1000 to 1000 area coordinates.
        preview.layout(0, 0, 1000, 1000);
        Method tapArea = CameraController.class.getDeclaredMethod("calculateTapArea", float.class, float.class);
        tapArea.setAccessible(true);
        // 500 of 1000 is the centre, 0 in area coordinates, so the box spans ±25 around it.
        assertEquals(new Rect(-25, -25, 25, 25), tapArea.invoke(controller, 500f, 500f));
        // 990 and 10 map to 980 and -980; a ±25 box would reach 1005 and -1005, so it is moved
        // back inside, to 950..1000 and -1000..-950, keeping its 50-unit size.
        assertEquals(new Rect(950, -1000, 1000, -950), tapArea.invoke(controller, 990f, 10f));
    }
}
