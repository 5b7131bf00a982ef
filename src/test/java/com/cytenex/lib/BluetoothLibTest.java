/*
 * Exercises the library plugin's Bluetooth classes and its Promise type under Robolectric.
 * readyAdapter grants the scan permissions and enables the shadow adapter. startedHost waits until
 * the library plugin is registered before a test calls into it. The backup plugin tests open an
 * RFCOMM socket to a bonded shadow device and pass bytes both ways through the shadow socket's
 * streams. They check that a failed write closes the socket and ends its thread, and that a second
 * discovery is refused. The remaining tests cover scans started while Bluetooth is off, an LE
 * scan's timeout, and how Promise settles, chains, rejects, times out and combines.
 */
package com.cytenex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cytenex.app.CordovaHost;
import com.cytenex.bluetooth.BluetoothPluginTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLibTest {

    private static BluetoothAdapter readyAdapter() {
        // Granted before any plugin starts, so scanning does not stop to ask for permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    private static CordovaHost startedHost() throws Exception {
        CordovaHost host = new CordovaHost();
        // host.plugin can return null at first, so the test waits until the library plugin is
        // there.
        CordovaHost.await(() -> host.plugin("gmrmarketinglib") != null);
        return host;
    }

    @Test
    public void backupPluginSocketWritesReceivesAndClosesWhenAWriteFails() throws Exception {
        BluetoothAdapter adapter = readyAdapter();
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // The printer is the adapter's only bonded device, so the connect below finds it.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        CordovaHost host = startedHost();
        host.exec("BluetoothPluginBackup", "getPairedDevices", "[]");
        CordovaHost.Results socket = host.exec("BluetoothPluginBackup", "socket.createAndConnect",
                "[\"00:11:22:33:44:55\", \"00001101-0000-1000-8000-00805F9B34FB\"]");
        // The first result on the socket's callback is the socket id that write takes.
        String id = socket.await(1).getStrMessage();
        // The shadow of the device's socket, whose streams the test uses as the remote end.
        ShadowBluetoothSocket remote = Shadow.extract(printer.createRfcommSocketToServiceRecord(null));
        BluetoothPluginTest.awaitSocketThread(host.plugin("BluetoothPluginBackup"), id);
        // The socket's reading thread is taken from the plugin's private sockets map, so the test
        // can later check that it has ended.
        Thread socketThread = (Thread) socketsOf(host).get(id);

        CordovaHost.Results write = host.exec("BluetoothPluginBackup", "socket.write", "[\"" + id + "\", [1, 2, 255]]");
        write.await(1, 100);
        assertTrue(write.ok(0));
        // The ints [1, 2, 255] arrive as bytes, and 255 is the signed byte (byte) 0xFF.
        assertArrayEquals(new byte[] {1, 2, (byte) 0xFF}, remote.getOutputStreamSink().readNBytes(3));

        remote.getInputStreamFeeder().write(new byte[] {9});
        // The flush is needed for the socket thread to see the byte on its input stream.
        remote.getInputStreamFeeder().flush();
        // Received data is the socket callback's second result, with the bytes in a data array.
        JSONObject data = new JSONObject(socket.await(2, 100).getMessage());
        assertEquals("[9]", data.getJSONArray("data").toString());

        // The peer has gone: the write fails, the socket closes and its thread ends.
        remote.getOutputStreamSink().close();
        CordovaHost.Results failed = host.exec("BluetoothPluginBackup", "socket.write", "[\"" + id + "\", [3]]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), failed.await(1, 100).getStatus());
        // The close event comes as the third result on the callback that createAndConnect opened.
        assertEquals("{\"type\":\"close\"}", socket.await(3, 100).getMessage());
        socketThread.join(5000);
        assertFalse(socketThread.isAlive());
        // Closing the socket also removes it from the plugin's map.
        assertTrue(socketsOf(host).isEmpty());
    }

    private static java.util.Map<?, ?> socketsOf(CordovaHost host) throws Exception {
        // sockets is a private field, read by reflection.
        java.lang.reflect.Field sockets = BluetoothPluginBackup.class.getDeclaredField("sockets");
        sockets.setAccessible(true);
        return (java.util.Map<?, ?>) sockets.get(host.plugin("BluetoothPluginBackup"));
    }

    @Test
    public void backupDiscoveryRefusesASecondScanAndTheFirstStaysCancellable() throws Exception {
        readyAdapter();
        CordovaHost host = startedHost();
        // A 60000 ms window keeps the first discovery running while the second is tried.
        CordovaHost.Results first = host.exec("BluetoothPluginBackup", "discoverDevices", "[60000]");
        CordovaHost.Results second = host.exec("BluetoothPluginBackup", "discoverDevices", "[60000]");
        assertEquals("Cannot scan while already scanning.", second.last().getStrMessage());
        assertTrue(host.exec("BluetoothPluginBackup", "cancelDiscoverDevices", "[]").ok(0));
        // Cancelling ends the first discovery with a done event on its callback.
        assertEquals("{\"type\":\"done\"}", first.last().getMessage());
    }

    @Test
    public void aSecondScanWhileBluetoothIsBeingEnabledIsRefused() throws Exception {
        BluetoothAdapter adapter = readyAdapter();
        CordovaHost host = startedHost();
        // The adapter is turned off only after the host started, so the scan must ask the activity
        // to enable Bluetooth.
        shadowOf(adapter).setEnabled(false);
        BluetoothDeviceScanner scanner = new BluetoothDeviceScanner();
        Object[] got = new Object[2];
        scanner.scan(1000, device -> { }).then(v -> got[0] = "done");
        scanner.scan(1000, device -> { }).onRejected((Exception e) -> got[1] = e.getMessage());
        // The second scan is rejected at once, before the enable request has been answered.
        assertEquals("Cannot scan while already scanning.", got[1]);
        ShadowActivity.IntentForResult enable = shadowOf(host.activity).getNextStartedActivityForResult();
        shadowOf(adapter).setEnabled(true);
        // The adapter is switched on before the result arrives, so RESULT_OK lets the first scan
        // run.
        shadowOf(host.activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        // The first scan fulfils once its 1000 ms window has passed.
        CordovaHost.idleFor(1000);
        assertEquals("done", got[0]);
    }

    @Test
    public void leScanReportsResultsAndFulfilsOnItsTimeout() throws Exception {
        BluetoothAdapter adapter = readyAdapter();
        startedHost();
        // The device advertising nearby.
        ScanResult result = new ScanResult(ShadowBluetoothDevice.newInstance("12:34:56:78:9A:BC"), null, -40, 0);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        List<ScanResult> found = new ArrayList<>();
        boolean[] done = {false};
        new BluetoothLEDeviceScanner().scan(3000, found::add).then(v -> {
            done[0] = true;
            return v;
        });
        CordovaHost.idle();
        // The seeded result is handed to the callback as it is, once queued work has run.
        assertEquals(Collections.singletonList(result), found);
        CordovaHost.idleFor(3000);
        assertTrue(done[0]);
        // On timeout the scan also unregisters its callback from the scanner.
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void promiseSettlesOnceAndAdoptsAReturnedPromise() {
        Promise promise = new Promise();
        List<Object> seen = new ArrayList<>();
        Promise pending = new Promise();
        // The first then returns a promise, so the chained promise waits for pending to settle and
        // passes on its value.
        Promise chained = promise.then(v -> pending).then(v -> seen.add(v));
        promise.fulfill(1);
        // A promise settles only once: the later fulfil and reject are ignored.
        promise.fulfill(2);
        promise.reject(new Exception("late"));
        // Nothing reaches seen while pending is still open.
        assertTrue(seen.isEmpty());
        pending.fulfill("adopted");
        assertEquals(Collections.singletonList("adopted"), seen);
        assertEquals(Promise.State.FULFILLED, stateOf(chained));
    }

    @Test
    public void rejectionsPassThroughToTheirHandlerAndThenFinallyRunsEitherWay() {
        Exception reason = new Exception("refused");
        Object[] got = new Object[2];
        // The rejection skips the then callback, runs thenFinally and reaches onRejected with the
        // same exception object.
        Promise.rejected(reason).then(v -> "not called").thenFinally(v -> {
            got[0] = "finally";
            return v;
        }).onRejected((Exception e) -> {
            got[1] = e;
            return null;
        });
        assertEquals("finally", got[0]);
        assertSame(reason, got[1]);

        Object[] value = new Object[1];
        // thenFinally's return value is ignored, so "kept" passes through although the callback
        // returns null.
        Promise.fulfilled("kept").thenFinally(v -> null).then(v -> value[0] = v);
        assertEquals("kept", value[0]);
    }

    @Test
    public void anExceptionThrownInACallbackRejectsTheChild() {
        Object[] got = new Object[1];
        Promise.fulfilled(1).then(v -> {
            // An exception thrown in a callback rejects the child promise with that exception.
            throw new IllegalStateException("broken");
        }).onRejected((Exception e) -> got[0] = e.getMessage());
        assertEquals("broken", got[0]);
    }

    @Test
    public void firstSettledPromiseWinsAndTimeoutsReject() {
        Handler handler = new Handler(Looper.getMainLooper());
        Promise slow = new Promise();
        Object[] got = new Object[2];
        // The wrapper rejects with "Timeout exceeded." after 4000 ms on the handler's looper,
        // because slow is still open.
        Promise.RejectAfterTimeout(slow, 4000, handler).onRejected((Exception e) -> got[0] = e.getMessage());
        CordovaHost.idleFor(4000);
        assertEquals("Timeout exceeded.", got[0]);
        // Fulfilling slow after the timeout leaves the rejection in place.
        slow.fulfill("too late");

        Promise fast = new Promise();
        // The second promise never settles, so the combined promise takes the value of the first
        // to settle.
        new Promise.OnFirstPromise(Arrays.asList(fast, new Promise())).then(v -> got[1] = v);
        fast.fulfill("first");
        assertEquals("first", got[1]);
    }

    @Test
    public void everyPromiseGathersTheResultsInTheOrderOfItsPromises() {
        Promise first = new Promise();
        Promise second = new Promise();
        Object[] all = new Object[1];
        new Promise.OnEveryPromise(Arrays.asList(first, second)).then(results -> all[0] = results);
        // second settles first, but the list follows the input order.
        second.fulfill("b");
        first.fulfill("a");
        assertEquals(Arrays.asList("a", "b"), all[0]);
    }

    private static Promise.State stateOf(Promise promise) {
        // The private _state field is read by reflection.
        try {
            java.lang.reflect.Field state = Promise.class.getDeclaredField("_state");
            state.setAccessible(true);
            return (Promise.State) state.get(promise);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
