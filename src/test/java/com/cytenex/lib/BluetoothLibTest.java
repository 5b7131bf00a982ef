package com.cytenex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLibTest {

    private static BluetoothAdapter readyAdapter() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    private static CordovaHost startedHost() throws Exception {
        CordovaHost host = new CordovaHost();
        CordovaHost.await(() -> host.plugin("gmrmarketinglib") != null);
        return host;
    }

    @Test
    public void backupPluginSocketWritesAndReceives() throws Exception {
        BluetoothAdapter adapter = readyAdapter();
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        CordovaHost host = startedHost();
        host.exec("BluetoothPluginBackup", "getPairedDevices", "[]");
        CordovaHost.Results socket = host.exec("BluetoothPluginBackup", "socket.createAndConnect",
                "[\"00:11:22:33:44:55\", \"00001101-0000-1000-8000-00805F9B34FB\"]");
        String id = socket.get(0).getStrMessage();
        ShadowBluetoothSocket remote = Shadow.extract(printer.createRfcommSocketToServiceRecord(null));
        BluetoothPluginTest.awaitSocketThread(host.plugin("BluetoothPluginBackup"), id);

        assertTrue(host.exec("BluetoothPluginBackup", "socket.write", "[\"" + id + "\", [1, 2, 255]]").ok(0));
        assertArrayEquals(new byte[] {1, 2, (byte) 0xFF}, remote.getOutputStreamSink().readNBytes(3));

        remote.getInputStreamFeeder().write(new byte[] {9});
        remote.getInputStreamFeeder().flush();
        JSONObject data = new JSONObject(socket.await(2, 100).getMessage());
        assertEquals("[9]", data.getJSONArray("data").toString());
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
        assertEquals(Collections.singletonList(result), found);
        CordovaHost.idleFor(3000);
        assertTrue(done[0]);
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void promiseSettlesOnceAndAdoptsAReturnedPromise() {
        Promise promise = new Promise();
        List<Object> seen = new ArrayList<>();
        Promise pending = new Promise();
        Promise chained = promise.then(v -> pending).then(v -> seen.add(v));
        promise.fulfill(1);
        promise.fulfill(2);
        promise.reject(new Exception("late"));
        assertTrue(seen.isEmpty());
        pending.fulfill("adopted");
        assertEquals(Collections.singletonList("adopted"), seen);
        assertEquals(Promise.State.FULFILLED, stateOf(chained));
    }

    @Test
    public void rejectionsPassThroughToTheirHandlerAndThenFinallyRunsEitherWay() {
        Exception reason = new Exception("refused");
        Object[] got = new Object[2];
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
        Promise.fulfilled("kept").thenFinally(v -> null).then(v -> value[0] = v);
        assertEquals("kept", value[0]);
    }

    @Test
    public void anExceptionThrownInACallbackRejectsTheChild() {
        Object[] got = new Object[1];
        Promise.fulfilled(1).then(v -> {
            throw new IllegalStateException("broken");
        }).onRejected((Exception e) -> got[0] = e.getMessage());
        assertEquals("broken", got[0]);
    }

    @Test
    public void firstSettledPromiseWinsAndTimeoutsReject() {
        Handler handler = new Handler(Looper.getMainLooper());
        Promise slow = new Promise();
        Object[] got = new Object[2];
        Promise.RejectAfterTimeout(slow, 4000, handler).onRejected((Exception e) -> got[0] = e.getMessage());
        CordovaHost.idleFor(4000);
        assertEquals("Timeout exceeded.", got[0]);
        slow.fulfill("too late");

        Promise fast = new Promise();
        new Promise.OnFirstPromise(Arrays.asList(fast, new Promise())).then(v -> got[1] = v);
        fast.fulfill("first");
        assertEquals("first", got[1]);
    }

    private static Promise.State stateOf(Promise promise) {
        try {
            java.lang.reflect.Field state = Promise.class.getDeclaredField("_state");
            state.setAccessible(true);
            return (Promise.State) state.get(promise);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
