package com.cytenex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Test helper: the app started as a user starts it, and plugin calls made the way Cordova's
 * PluginManager makes them, with a CallbackContext that records what the plugin answers.
 */
public class CordovaHost {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView webView;

    public CordovaHost() throws Exception {
        // A new app process: the singletons of the previous test's app are gone.
        clear("com.cytenex.GMRLogHandler", "shipper");
        clear("com.cytenex.GMRLogHandler", "sharedPref");
        clear("com.cytenex.GMRLogHandler", "extraParams");
        clear("com.cytenex.lib.LibPlugin", "instance");
        clear("com.cytenex.lib.BluetoothHelper", "instance");
        clear("com.cytenex.cordova.bluetoothNFC.ActivityAndPermissionResultHandler", "instance");
        clear("com.cytenex.cordova.bluetoothNFC.BluetoothNfcHelper", "instance");
        // The device: Bluetooth, Bluetooth LE and a camera.
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        packageManager.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
    }

    private static void clear(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    @SuppressWarnings("unchecked")
    public <T extends CordovaPlugin> T plugin(String service) {
        return (T) webView.getPluginManager().getPlugin(service);
    }

    /** Calls the action; the recorder holds every result, with false kept when it was refused. */
    public Results exec(String service, String action, String argsJson) throws Exception {
        Results results = new Results(webView);
        results.handled = plugin(service).execute(action, new JSONArray(argsJson), results);
        return results;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds or fifteen seconds have passed. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        await(condition, 0);
    }

    /** The same, moving the looper clock on by tickMillis each round, for work posted with a delay. */
    public static void await(java.util.function.BooleanSupplier condition, long tickMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idleFor(tickMillis);
            Thread.sleep(20);
        }
        idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** A CallbackContext that records results as Cordova would pass them on: none after the last. */
    public static class Results extends CallbackContext {
        public final List<PluginResult> all = new ArrayList<>();
        public boolean handled;
        private boolean done;

        public Results(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            if (!done) {
                all.add(result);
                done = !result.getKeepCallback();
            }
        }

        public synchronized int size() {
            return all.size();
        }

        public synchronized PluginResult get(int i) {
            return all.get(i);
        }

        public PluginResult await(int count) throws InterruptedException {
            return await(count, 0);
        }

        public PluginResult await(int count, long tickMillis) throws InterruptedException {
            CordovaHost.await(() -> size() >= count, tickMillis);
            return get(count - 1);
        }

        public PluginResult last() {
            return get(size() - 1);
        }

        public boolean ok(int i) {
            return get(i).getStatus() == PluginResult.Status.OK.ordinal();
        }
    }
}
