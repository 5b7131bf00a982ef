/*
 * Exercises BluetoothPlugin through CordovaHost against Robolectric's Bluetooth shadows. setUp
 * registers two bonded devices on the shadow adapter. Some tests walk the permission and
 * enable-Bluetooth requests by hand, answering each one as Android would; others start from
 * readyHost, where permissions are granted and the adapter is on. Broadcasts act as discovery and
 * bond-state events, and the looper is idled or its clock moved so posted work and timeouts run.
 * The socket test reads the plugin's private socket map to wait for the socket's thread, then
 * writes and reads through the shadow socket's streams.
 */
package com.cytenex.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cytenex.app.CordovaHost;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginTest {

    /**
     * Service UUID string passed as the second argument of socket.createAndConnect.
     */
    static final String SERIAL_PORT = "00001101-0000-1000-8000-00805F9B34FB";
    private BluetoothAdapter adapter;
    private BluetoothDevice printer;
    private BluetoothDevice scale;

    @Before
    public void setUp() {
        // The application's Bluetooth adapter, shadowed so tests can set its bonded devices and
        // enabled state.
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        printer = device("00:11:22:33:44:55", "Printer");
        scale = device("66:77:88:99:AA:BB", "Scale");
        // A LinkedHashSet keeps Printer before Scale, the order the paired-devices test expects in
        // its JSON.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(printer);
        bonded.add(scale);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    static BluetoothDevice device(String address, String name) {
        // A shadow device with an address and a name, the two fields the plugin's device JSON is
        // checked for.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Permissions granted and the adapter on, as after a first successful run. */
    static CordovaHost readyHost(BluetoothAdapter adapter) throws Exception {
        // Both permissions are granted and the adapter is enabled before the app starts, so plugin
        // calls need no requests; the wait then holds until Cordova returns the gmrmarketinglib
        // plugin.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(adapter).setEnabled(true);
        CordovaHost host = new CordovaHost();
        CordovaHost.await(() -> host.plugin("gmrmarketinglib") != null);
        return host;
    }

    private static void grantLastPermissionRequest(CordovaHost host, String permission) {
        // Checks that the latest request asked for exactly this one permission. It then grants the
        // permission in the shadow application before calling onRequestPermissionsResult, so a
        // check the plugin makes in that callback finds it granted.
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {permission}, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    private CordovaHost.Results pairedDevicesAnswering(CordovaHost host, int resultCode) throws Exception {
        // With the adapter off and no permissions granted, getPairedDevices is expected to ask for
        // BLUETOOTH_ADMIN, then for ACCESS_COARSE_LOCATION only once the first is granted, then to
        // start the enable-Bluetooth activity.
        shadowOf(adapter).setEnabled(false);
        CordovaHost.Results results = host.exec("BluetoothPlugin", "getPairedDevices", "[]");
        grantLastPermissionRequest(host, Manifest.permission.BLUETOOTH_ADMIN);
        grantLastPermissionRequest(host, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowActivity.IntentForResult enable = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // On consent the adapter is switched on before the result arrives, as Android does; on
        // refusal it stays off.
        if (resultCode == Activity.RESULT_OK) {
            shadowOf(adapter).setEnabled(true);
        }
        // Delivers the user's answer to the enable request with no data Intent.
        shadowOf(host.activity).receiveResult(enable.intent, resultCode, null);
        return results;
    }

    @Test
    public void pairedDevicesAreListedOnceBluetoothIsEnabled() throws Exception {
        // Here no permissions are granted beforehand, unlike readyHost.
        CordovaHost host = new CordovaHost();
        CordovaHost.await(() -> host.plugin("gmrmarketinglib") != null);
        CordovaHost.Results results = pairedDevicesAnswering(host, Activity.RESULT_OK);
        assertEquals("[{\"name\":\"Printer\",\"address\":\"00:11:22:33:44:55\"},"
                + "{\"name\":\"Scale\",\"address\":\"66:77:88:99:AA:BB\"}]", results.last().getMessage());
    }

    @Test
    public void declinedEnableRequestErrors() throws Exception {
        CordovaHost host = new CordovaHost();
        CordovaHost.await(() -> host.plugin("gmrmarketinglib") != null);
        CordovaHost.Results results = pairedDevicesAnswering(host, Activity.RESULT_CANCELED);
        // The error is the only result: no device list follows the refusal.
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.last().getStatus());
    }

    @Test
    public void discoveryStreamsFoundDevicesThenDone() throws Exception {
        CordovaHost host = readyHost(adapter);
        // With no discovery running, cancel answers with this message rather than failing.
        assertEquals("No pending device discovery.",
                host.exec("BluetoothPlugin", "cancelDiscoverDevices", "[]").last().getStrMessage());

        // The argument is the discovery time in milliseconds; the 5000 ms idleFor below ends this
        // discovery.
        CordovaHost.Results results = host.exec("BluetoothPlugin", "discoverDevices", "[5000]");
        // A found-device broadcast; idle runs the plugin's receiver on the main looper.
        host.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("CC:DD:EE:FF:00:11", "Reader")));
        CordovaHost.idle();
        JSONObject found = new JSONObject(results.get(0).getMessage());
        assertEquals("device", found.getString("type"));
        assertEquals("Reader", found.getJSONObject("device").getString("name"));
        // Found devices are sent with keepCallback true, so the call stays open for more.
        assertTrue(results.get(0).getKeepCallback());

        // Moving the looper clock by the 5000 ms passed in ends discovery with a done event that
        // closes the callback, after which the recorder keeps no more results.
        CordovaHost.idleFor(5000);
        assertEquals("{\"type\":\"done\"}", results.last().getMessage());
        assertFalse(results.last().getKeepCallback());
    }

    @Test
    public void cancelEndsARunningDiscovery() throws Exception {
        CordovaHost host = readyHost(adapter);
        // 60000 ms keeps discovery running well past the test, so only the cancel can end it.
        CordovaHost.Results results = host.exec("BluetoothPlugin", "discoverDevices", "[60000]");
        // Cancel answers OK on its own callback, and the running discovery's callback gets done at
        // once, without idling the looper.
        assertTrue(host.exec("BluetoothPlugin", "cancelDiscoverDevices", "[]").ok(0));
        assertEquals("{\"type\":\"done\"}", results.last().getMessage());
    }

    @Test
    public void discoveryErrorsReachJavaScript() throws Exception {
        CordovaHost host = readyHost(adapter);
        // The adapter is turned off after start-up, so discovery asks to enable it, and refusing
        // ends the call with an error.
        shadowOf(adapter).setEnabled(false);
        CordovaHost.Results refused = host.exec("BluetoothPlugin", "discoverDevices", "[3000]");
        ShadowActivity.IntentForResult enable = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(host.activity).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.last().getStatus());

        shadowOf(adapter).setEnabled(true);
        // Two discoveries back to back: the second is refused while the first runs, and cancel
        // then ends the first with done.
        CordovaHost.Results first = host.exec("BluetoothPlugin", "discoverDevices", "[1000]");
        CordovaHost.Results second = host.exec("BluetoothPlugin", "discoverDevices", "[1000]");
        assertEquals("Cannot scan while already scanning.", second.last().getStrMessage());
        assertEquals(PluginResult.Status.ERROR.ordinal(), second.last().getStatus());
        assertTrue(host.exec("BluetoothPlugin", "cancelDiscoverDevices", "[]").ok(0));
        assertEquals("{\"type\":\"done\"}", first.last().getMessage());
    }

    @Test
    public void pairSucceedsWhenBondedAndFailsWhenTheBondFallsBack() throws Exception {
        CordovaHost host = readyHost(adapter);
        // Lists the bonded devices before pair addresses one of them by its address.
        host.exec("BluetoothPlugin", "getPairedDevices", "[]");
        // setCreatedBond makes createBond succeed on both devices, so the outcome rests on the
        // bond-state broadcast alone.
        shadowOf(printer).setCreatedBond(true);
        shadowOf(scale).setCreatedBond(true);

        CordovaHost.Results bonded = host.exec("BluetoothPlugin", "pair", "[\"00:11:22:33:44:55\"]");
        // BOND_BONDED for the printer answers pair with OK.
        bondState(host, printer, BluetoothDevice.BOND_BONDED);
        assertTrue(bonded.ok(0));

        CordovaHost.Results refused = host.exec("BluetoothPlugin", "pair", "[\"66:77:88:99:AA:BB\"]");
        // BOND_NONE after the bond was begun answers pair with this error.
        bondState(host, scale, BluetoothDevice.BOND_NONE);
        assertEquals("Unable to pair.", refused.last().getStrMessage());
    }

    /** Waits until the socket's own thread serves writes. */
    public static void awaitSocketThread(Object plugin, String id) throws Exception {
        // Reads the plugin's private sockets map, keyed by the id that createAndConnect answered.
        java.lang.reflect.Field sockets = plugin.getClass().getDeclaredField("sockets");
        sockets.setAccessible(true);
        Object socket = ((java.util.Map<?, ?>) sockets.get(plugin)).get(id);
        // getField finds only public fields, so handler must be public on the socket's class.
        java.lang.reflect.Field handler = socket.getClass().getField("handler");
        handler.setAccessible(true);
        // The supplier cannot throw a checked exception, so an access failure becomes an
        // AssertionError and fails the test.
        CordovaHost.await(() -> {
            try {
                return handler.get(socket) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    private static void bondState(CordovaHost host, BluetoothDevice device, int state) {
        // A bond-state broadcast for the device; idle lets the plugin's receiver run before the
        // caller checks results.
        host.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        CordovaHost.idle();
    }

    @Test
    public void socketWritesReceivesAndCloses() throws Exception {
        CordovaHost host = readyHost(adapter);
        host.exec("BluetoothPlugin", "getPairedDevices", "[]");
        // Connects to the printer; the first result's message is the new socket's id.
        CordovaHost.Results socket = host.exec("BluetoothPlugin", "socket.createAndConnect",
                "[\"00:11:22:33:44:55\", \"" + SERIAL_PORT + "\"]");
        String id = socket.await(1).getStrMessage();
        // The shadow of the printer's RFCOMM socket, whose streams the test uses as the far end of
        // the plugin's connection.
        ShadowBluetoothSocket remote = Shadow.extract(printer.createRfcommSocketToServiceRecord(null));
        // The socket's thread must be serving writes before socket.write is called.
        awaitSocketThread(host.plugin("BluetoothPlugin"), id);

        // Bytes are sent as JSON numbers: 255 goes out as the single byte 0xFF.
        CordovaHost.Results write = host.exec("BluetoothPlugin", "socket.write", "[\"" + id + "\", [1, 2, 255]]");
        // Advances the looper 100 ms per round until the write answers.
        write.await(1, 100);
        assertTrue(write.ok(0));
        // The sink holds what the plugin wrote to the socket's output stream; exactly those three
        // bytes are read back.
        InputStream written = remote.getOutputStreamSink();
        assertArrayEquals(new byte[] {1, 2, (byte) 0xFF}, written.readNBytes(3));

        // Bytes fed into the socket's input stream arrive as the socket call's second result, a
        // data event listing the bytes as numbers.
        remote.getInputStreamFeeder().write(new byte[] {7, 8});
        remote.getInputStreamFeeder().flush();
        JSONObject data = new JSONObject(socket.await(2, 100).getMessage());
        assertEquals("data", data.getString("type"));
        assertEquals(new JSONArray("[7,8]").toString(), data.getJSONArray("data").toString());

        // Closing answers OK and sends a close event as the socket call's third result.
        assertTrue(host.exec("BluetoothPlugin", "socket.close", "[\"" + id + "\"]").ok(0));
        assertEquals("{\"type\":\"close\"}", socket.await(3, 100).getMessage());
    }
}
