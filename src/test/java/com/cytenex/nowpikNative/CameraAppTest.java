/*
 * Tests the camera plugins and their helper classes under Robolectric. Two shadow cameras are
 * registered before the host is built, index 0 facing back and index 1 facing front. startPreview
 * runs the CameraPlugin2 startPreview action, builds CameraActivity from the Intent that action
 * started and moves the clock 100 ms on. deliver then passes the activity's result back to the
 * host activity, so the plugin answers the pending call. Other tests cover camera naming, file
 * packing and deletion, flash and preview-size choice, Util's readings of the running activity,
 * and the recorder threads. The recorder tests collect uncaught exceptions into a list, so a crash
 * on those threads fails the test.
 */
package com.cytenex.nowpikNative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.WindowManager;

import com.cytenex.app.CordovaHost;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.cordova.PluginResult;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class CameraAppTest {

    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        // The camera indexes set here are the keys that getCameras reports: 0 as the rear camera
        // and 1 as the front.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        host = new CordovaHost();
    }

    /** startPreview, then CameraActivity started from the plugin's Intent and past its 100 ms step. */
    private CameraActivity startPreview(CordovaHost.Results results, String configuration) throws Exception {
        // execute is called directly with the test's own Results as callback context, so the
        // plugin's answer lands where the test reads it.
        results.handled = host.plugin("CameraPlugin2").execute("startPreview",
                new org.json.JSONArray("[" + configuration + "]"), results);
        // peek leaves the request queued, so deliver can take it later.
        Intent intent = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        // The configuration must reach the activity as an unchanged string extra.
        assertEquals(configuration, intent.getStringExtra("configuration"));
        // setup takes the activity through create, start and resume.
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        CordovaHost.idleFor(100);
        return camera.get();
    }

    private void deliver(CameraActivity camera) {
        // This takes the request that startPreview only peeked at, and answers it with the
        // activity's result code and intent.
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        shadowOf(host.activity).receiveResult(request.intent, shadowOf(camera).getResultCode(),
                shadowOf(camera).getResultIntent());
    }

    @Test
    public void engineCallbacksAnswerThePreviewCall() throws Exception {
        CordovaHost.Results photo = new CordovaHost.Results(host.webView);
        CameraActivity camera = startPreview(photo, "{\"featureSettings\":{\"appMode\":\"kiosk\"}}");
        // Kiosk mode keeps the screen on and shows no dialog.
        assertTrue((camera.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(camera.dialog.isShowing());
        // A static callback that finishes the running activity with the photo JSON; its path must
        // reach the plugin's answer.
        CameraActivity.onPhotoTakenCB("{\"path\":\"/x.jpg\"}");
        deliver(camera);
        assertEquals("/x.jpg", new JSONObject(photo.last().getMessage()).getString("path"));

        CordovaHost.Results back = new CordovaHost.Results(host.webView);
        deliverAfter(startPreview(back, "{\"featureSettings\":{\"appMode\":\"kiosk\"}}"), "back");
        assertEquals("back", back.last().getStrMessage());

        CordovaHost.Results cancel = new CordovaHost.Results(host.webView);
        deliverAfter(startPreview(cancel, "{\"featureSettings\":{\"appMode\":\"booth\"}}"), "cancel");
        // Cancel is answered with an error, here with the app mode set to booth.
        assertEquals(PluginResult.Status.ERROR.ordinal(), cancel.last().getStatus());
        assertEquals("Cancelled.", cancel.last().getStrMessage());
    }

    private void deliverAfter(CameraActivity camera, String callback) {
        // Both callbacks are static and act on the running activity; each must finish it before
        // its result is delivered.
        if (callback.equals("back")) {
            CameraActivity.onBackCB();
        } else {
            CameraActivity.onCancelCB();
        }
        assertTrue(camera.isFinishing());
        deliver(camera);
    }

    @Test
    public void configurationWithoutAppModeFails() throws Exception {
        CordovaHost.Results results = new CordovaHost.Results(host.webView);
        // Without appMode the failure escapes startPreview as a RuntimeException.
        assertThrows(RuntimeException.class, () -> startPreview(results, "{\"featureSettings\":{}}"));
    }

    @Test
    public void getCamerasNamesFrontAndRear() throws Exception {
        // Both sides are compared as JSONObject strings, so key order is the same on each.
        assertEquals(new JSONObject("{\"0\":\"Rear camera\",\"1\":\"Front camera\"}").toString(),
                host.exec("CameraPlugin2", "getCameras", "[]").get(0).getMessage());
    }

    @Test
    public void compileBinaryDeleteAndProcessCommand() throws Exception {
        File first = File.createTempFile("first", ".bin");
        File second = File.createTempFile("second", ".bin");
        Files.write(first.toPath(), new byte[] {1, 2, 3});
        Files.write(second.toPath(), new byte[] {4, 5});
        CordovaHost.Results compiled = host.exec("CameraPlugin2", "compileBinary",
                "[[\"" + first.getPath() + "\", \"file://" + second.getPath() + "\"]]");
        String url = compiled.await(1).getStrMessage();
        // The packed file holds, per input, a four-byte big-endian length read by readInt, then
        // the bytes. That gives 3, [1,2,3], 2, [4,5] and then end of file.
        try (DataInputStream in = new DataInputStream(new FileInputStream(url.substring(7)))) {
            assertEquals(3, in.readInt());
            assertArrayEquals(new byte[] {1, 2, 3}, in.readNBytes(3));
            assertEquals(2, in.readInt());
            assertArrayEquals(new byte[] {4, 5}, in.readNBytes(2));
            assertEquals(-1, in.read());
        }

        assertTrue(host.exec("CameraPlugin2", "delete", "[\"" + url + "\"]").ok(0));
        assertFalse(new File(url.substring(7)).exists());
        // Deleting again fails with a message naming the path.
        assertEquals("Unable to delete file " + url.substring(7),
                host.exec("CameraPlugin2", "delete", "[\"" + url + "\"]").last().getStrMessage());

        File output = new File(first.getParentFile(), "processed.json");
        CordovaHost.Results processed = host.exec("CameraPlugin2", "processCommand",
                "[{\"filter\":\"mono\"}, \"" + output.getPath() + "\"]");
        assertEquals(output.getPath(), processed.await(1).getStrMessage());
        assertEquals("{\"filter\":\"mono\"}", new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void cameraPluginFlashAndSizeChoice() {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // The shadow camera is told it supports off and torch, and the change is written back
        // before the plugin reads it.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        CameraPlugin plugin = new CameraPlugin(1);
        // The plugin reaches the camera through the video grabber built on it.
        plugin.setVideoGrabber(new cc.openframeworks.OFAndroidVideoGrabber(camera));

        assertTrue(plugin.getSupportsFlash());
        plugin.setEnableFlash(true);
        // Turning flash on sets torch mode on the camera, and turning it off sets off mode.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        plugin.setEnableFlash(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        // No video sizes: the 1080p goal stays, and the 4:3 preview size nearest its area is chosen.
        Camera.Size preview = plugin.getPreviewSize();
        assertEquals(640, preview.width);
        assertEquals(480, preview.height);

        Camera.Size goal = camera.new Size(1920, 1080);
        // The goal is 1920 x 1080, an area of 2,073,600. 1920 x 1088 has 2,088,960, within 15,360
        // of it, and is chosen over 1280 x 720, which matches the goal's ratio exactly.
        Camera.Size chosen = CameraPlugin.getComparableSize(goal, Arrays.asList(
                camera.new Size(640, 480), camera.new Size(1280, 720), camera.new Size(1920, 1088)));
        assertEquals(1920, chosen.width);
        assertEquals(1088, chosen.height);

        // A camera offering every 160 x 120 step, 129 sizes of many aspect ratios.
        java.util.List<Camera.Size> steps = new java.util.ArrayList<>();
        // Fifteen widths, 160 to 2400, each paired with heights from 120 up to the smaller of the
        // width and 1440. 1920 is the 12th width step and 1080 the 9th height step, so the exact
        // goal is in the list and must be chosen.
        for (int width = 160; width <= 2400; width += 160) {
            for (int height = 120; height <= Math.min(width, 1440); height += 120) {
                steps.add(camera.new Size(width, height));
            }
        }
        chosen = CameraPlugin.getComparableSize(goal, steps);
        assertEquals(1920, chosen.width);
        assertEquals(1080, chosen.height);
    }

    @Test
    public void utilReadsTheRunningActivity() {
        // Util's values come from the host activity: its binary directory, rotation 0, portrait
        // and its display density.
        assertEquals(host.activity.getDir("binary", 0).getPath(), Util.GetStorageLocation());
        assertEquals(0, Util.GetScreenRotation());
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Util.GetScreenOrientation());
        assertEquals(host.activity.getResources().getDisplayMetrics().density, Util.GetPixelDensity(), 0f);
    }

    @Test
    public void recordersAndPhotoRunOnTheRendererStandIns() throws Exception {
        java.util.List<Throwable> failures = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The default handler is swapped, and put back below, so exceptions on the recorder
        // threads are collected rather than lost.
        Thread.UncaughtExceptionHandler crashReporter = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> failures.add(throwable));
        File video = File.createTempFile("clip", ".mp4");
        FboRecorder fboRecorder = new FboRecorder(3);
        fboRecorder.startRecording(5, 0, 640, 480, video.getPath());
        fboRecorder.onFrame();
        fboRecorder.stopRecording();
        fboRecorder.takePhoto(5, 0, 64, 48, new File(video.getParentFile(), "photo.jpg").getPath());

        // Each frame posts the next one, so the Choreographer runs a frame only when the test moves
        // the clock on.
        ShadowChoreographer.setPaused(true);
        // 641 x 481 is asked for and the MediaRecorder below gets 640 x 480, so odd sizes are
        // brought down.
        Recorder recorder = new Recorder(7, 0, 641, 481, video, host.activity);
        // The render thread is read by reflection before recording starts, so the test can later
        // check that it has ended.
        Thread renderThread = (Thread) field(recorder, "mRenderThread");
        recorder.startRecording();
        // Waits until the render thread has made its MediaRecorder and that recorder is recording.
        CordovaHost.await(() -> field(renderThread, "recorder") != null && shadowOf((MediaRecorder)
                field(renderThread, "recorder")).getState() == ShadowMediaRecorder.STATE_RECORDING);
        ShadowMediaRecorder mediaRecorder = shadowOf((MediaRecorder) field(renderThread, "recorder"));
        assertEquals(video.getAbsolutePath(), mediaRecorder.getOutputPath());
        assertEquals(640, mediaRecorder.getVideoWidth());
        assertEquals(480, mediaRecorder.getVideoHeight());
        // A non-zero mPrevTimeNanos shows that at least one frame has run on the render thread.
        CordovaHost.await(() -> (long) field(renderThread, "mPrevTimeNanos") != 0, 17);
        recorder.stopRecording();
        // The join is bounded, so a render thread that never stops fails the assertion rather than
        // hanging the test.
        renderThread.join(5000);
        Thread.setDefaultUncaughtExceptionHandler(crashReporter);
        assertFalse(renderThread.isAlive());
        // No thread died with an uncaught exception.
        assertEquals(Arrays.asList(), failures);
    }

    /** A device's MediaRecorder, whose stop() fails when no frame has come in. */
    @Implements(MediaRecorder.class)
    public static class FramelessMediaRecorder extends ShadowMediaRecorder {
        @Override
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = FramelessMediaRecorder.class)
    public void aStopBeforeAnyStartAndAFailedStopEndTheRenderThreadCleanly() throws Exception {
        java.util.List<Throwable> failures = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler crashReporter = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> failures.add(throwable));
        ShadowChoreographer.setPaused(true);
        File video = File.createTempFile("clip", ".mp4");
        // This recorder is never started, yet stopRecording must still end its thread without
        // logging an error under the Recorder tag.
        Recorder unused = new Recorder(7, 0, 640, 480, video, host.activity);
        Thread idleThread = (Thread) field(unused, "mRenderThread");
        unused.stopRecording();
        idleThread.join(5000);
        assertFalse(idleThread.isAlive());
        assertTrue(ShadowLog.getLogsForTag("Recorder").stream().noneMatch(item -> item.type == android.util.Log.ERROR));

        Recorder frameless = new Recorder(7, 0, 640, 480, video, host.activity);
        Thread renderThread = (Thread) field(frameless, "mRenderThread");
        frameless.startRecording();
        CordovaHost.await(() -> field(renderThread, "recorder") != null);
        // Stopped before any frame, so the recorder's stop() throws; the thread must still end
        // without an uncaught exception.
        frameless.stopRecording();
        renderThread.join(5000);
        Thread.setDefaultUncaughtExceptionHandler(crashReporter);
        assertFalse(renderThread.isAlive());
        assertEquals(Arrays.asList(), failures);
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so fields inherited from
            // superclasses cannot be read this way.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
