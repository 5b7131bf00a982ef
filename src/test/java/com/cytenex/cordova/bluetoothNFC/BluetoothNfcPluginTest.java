/*
 * Drives the Bluetooth NFC plugin through CordovaHost.exec, against Robolectric's Bluetooth
 * shadows and a ReaderPeer that answers for the reader device. setUp builds the permissions,
 * enabled adapter, device, reader and host fresh for each test. connect() registers the tag
 * listener before it connects, so the tests can read the connection events from that listener's
 * results. The tests cover scanning and its timeout, the permission callback, connecting and GATT
 * setup, a failed connection, escape commands, APDU, tag and ATR traffic, and the command timeout.
 * Timed waits are passed with CordovaHost.idleFor, so a 10000 ms scan window runs without real
 * waiting.
 */
package com.cytenex.cordova.bluetoothNFC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cytenex.app.CordovaHost;
import com.obvario.bluetooth.ReaderPeer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothNfcPluginTest {

    /**
     * The shadow adapter resolves this address to the device, and both the connect arguments and
     * the expected JSON are built from it, so changing it here keeps them in step.
     */
    private static final String ADDRESS = "D4:36:39:0A:1B:2C";
    /**
     * The tag id the reader reports. JSON carries each byte unsigned, so (byte) 0xC2 is expected
     * as 194 in apduTagAndAtr.
     */
    private static final byte[] UID = {0x04, 0x5A, 0x11, (byte) 0xC2};
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private ReaderPeer reader;
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        // Both permissions are granted up front so that scan and connect go ahead without asking.
        // aPermissionRequestAnsweredWithoutResultsLetsTheScanGoOn denies one of them to force a
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        // The name set here is the one that scan results and the connected event must carry.
        shadowOf(device).setName("ACR1255U-J1-0042");
        // Is handed the device, an ASCII byte string and UID. insertCard later reports UID as the
        // tag id.
        reader = new ReaderPeer(device, "ACR1255U-J1 Auth".getBytes(StandardCharsets.US_ASCII), UID);
        host = new CordovaHost();
    }

    private CordovaHost.Results exec(String action, String args) throws Exception {
        // The plugin is addressed by its registered service name, and args is the JSON array text
        // a JavaScript call would send.
        return host.exec("BluetoothNfcPlugin", action, args);
    }

    /** addTagListener, then connect, answered by the reader. */
    private CordovaHost.Results connect() throws Exception {
        CordovaHost.Results tags = exec("addTagListener", "[]");
        CordovaHost.Results connect = exec("connect", "[\"" + ADDRESS + "\"]");
        // Blocks until the connect call has its first result; a reader that never answers would
        // leave the assertion below unreached.
        connect.await(1);
        assertTrue(connect.ok(0));
        return tags;
    }

    private static JSONObject lastEvent(CordovaHost.Results events) throws Exception {
        // Each listener event is a JSON object in the result message; only the newest one is
        // parsed.
        return new JSONObject(events.last().getMessage());
    }

    @Test
    public void scanReportsReadersUntilItsTimeoutAndStopEndsIt() throws Exception {
        // The scanner shadow is seeded before scan starts, so the first scan reports this device.
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, null, -50, 0));
        CordovaHost.Results scan = exec("scan", "[]");
        // Runs the queued work so that the seeded result reaches the scan callback.
        CordovaHost.idle();
        assertEquals("{\"name\":\"ACR1255U-J1-0042\",\"address\":\"" + ADDRESS + "\"}", scan.get(0).getMessage());
        // A second scan is refused while the first runs, and the first keeps going.
        assertEquals("Cannot scan while already scanning.", exec("scan", "[]").last().getStrMessage());
        CordovaHost.idleFor(10000);
        // After its 10000 ms window the scan sends a second, successful result with keepCallback
        // false, closing the JavaScript callback.
        assertTrue(scan.ok(1));
        assertTrue(!scan.last().getKeepCallback());

        CordovaHost.Results second = exec("scan", "[]");
        // stopScanning ends the running scan at once; its last result no longer keeps the
        // callback.
        assertTrue(exec("stopScanning", "[]").ok(0));
        assertTrue(!second.last().getKeepCallback());

        // The stopped scan's timer leaves the next scan running.
        CordovaHost.idleFor(5000);
        CordovaHost.Results third = exec("scan", "[]");
        CordovaHost.idleFor(5000);
        // Third started 5000 ms after second. Second's 10000 ms timer fires here, but third is
        // still running, so that timer did not stop it.
        assertTrue(third.last().getKeepCallback());
        CordovaHost.idleFor(5000);
        // Now 10000 ms after its own start, third ends on its own timer.
        assertTrue(!third.last().getKeepCallback());
    }

    @Test
    public void aPermissionRequestAnsweredWithoutResultsLetsTheScanGoOn() throws Exception {
        // With BLUETOOTH_ADMIN denied, scan has to ask the host activity for permissions before it
        // can go on.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        CordovaHost.Results scan = exec("scan", "[]");
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // The request is answered with an empty grant array, the case where the user's choice
        // brings no results.
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        CordovaHost.idleFor(10000);
        // The scan still ran to its timeout: the last result is a success and closes the callback.
        assertTrue(scan.ok(scan.size() - 1) && !scan.last().getKeepCallback());
    }

    @Test
    public void everyPromiseGathersTheResultsInTheOrderOfItsPromises() {
        Promise first = new Promise();
        Promise second = new Promise();
        Object[] all = new Object[1];
        new Promise.OnEveryPromise(Arrays.asList(first, second)).then(results -> all[0] = results);
        // second settles before first, yet the gathered list follows the order of the input list,
        // not the order of settling.
        second.fulfill("b");
        first.fulfill("a");
        assertEquals(Arrays.asList("a", "b"), all[0]);
    }

    @Test
    public void connectAuthenticatesAndReportsTheReader() throws Exception {
        // Before any connection noSleep is refused with this message, while powerOn answers with
        // success.
        assertEquals("Not connected.", exec("noSleep", "[true]").last().getStrMessage());
        assertTrue(exec("powerOn", "[]").ok(0));

        CordovaHost.Results tags = connect();
        JSONObject connected = lastEvent(tags);
        assertEquals("connected", connected.getString("type"));
        assertEquals(ADDRESS, connected.getString("address"));
        assertEquals("ACR1255U-J1-0042", connected.getString("name"));
        // getIsConnected and getConnectedDevice answer from the connection that connect() just
        // made.
        assertEquals("{\"connected\":true}", exec("getIsConnected", "[]").last().getMessage());
        assertEquals("{\"address\":\"" + ADDRESS + "\",\"name\":\"ACR1255U-J1-0042\"}",
                exec("getConnectedDevice", "[]").last().getMessage());

        assertTrue(exec("disconnect", "[]").ok(0));
        // disconnect is reported to the tag listener added in connect().
        assertEquals("disconnected", lastEvent(tags).getString("type"));
        assertEquals("{\"connected\":false}", exec("getIsConnected", "[]").last().getMessage());
    }

    private static UUID acr3901(String shortId) {
        // Puts a four-character id into a fixed UUID template, so "180F" gives
        // AE44180F-6E87-DF33-ADB8-51DFD29BE725.
        return UUID.fromString("AE44" + shortId + "-6E87-DF33-ADB8-51DFD29BE725");
    }

    @Test
    public void connectEnablesAnAcr3901us1ReadersNotificationsThenAsksItToAuthenticate() throws Exception {
        BluetoothDevice other = adapter.getRemoteDevice("E8:3A:12:00:00:01");
        BluetoothGatt[] gatt = new BluetoothGatt[1];
        // Runs when the plugin opens GATT to the other device. It keeps the BluetoothGatt for the
        // checks below and fills in the services that discovery will return.
        shadowOf(other).setGattConnectionInterceptor(g -> {
            gatt[0] = g;
            ShadowBluetoothGatt shadow = shadowOf(g);
            // Each row is a service id followed by its characteristic ids. Every characteristic
            // gets write and notify properties and is allowed to notify.
            for (String[] ids : new String[][] {{"180A", "2A24", "2A25", "2A26", "2A29"}, {"180F", "2A19"},
                    {"8001", "8002", "8003", "8004"}}) {
                BluetoothGattService service = new BluetoothGattService(acr3901(ids[0]),
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);
                for (int i = 1; i < ids.length; i++) {
                    shadow.allowCharacteristicNotification(ReaderPeer.characteristic(service, acr3901(ids[i]),
                            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
                }
                shadow.addDiscoverableService(service);
            }
            // The connected state is posted to the main looper rather than sent directly, so it
            // arrives after the connect call has returned.
            new Handler(Looper.getMainLooper()).post(() -> shadow.getGattCallback()
                    .onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        });

        exec("connect", "[\"E8:3A:12:00:00:01\"]");
        byte[] authenticationRequest = {0x70, 0x01, 0x00, 0x71};
        // Waits until the last bytes written to the reader equal the request that asks it to
        // authenticate.
        CordovaHost.await(() -> gatt[0] != null
                && Arrays.equals(authenticationRequest, shadowOf(gatt[0]).getLatestWrittenBytes()));
        // Only these three characteristics must have notifications switched on, through the value
        // of their first descriptor; the other characteristics are not checked.
        for (String[] notifying : new String[][] {{"180F", "2A19"}, {"8001", "8002"}, {"8001", "8004"}}) {
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt[0].getService(acr3901(notifying[0]))
                    .getCharacteristic(acr3901(notifying[1])).getDescriptors().get(0).getValue());
        }
    }

    @Test
    public void aFailedConnectionStateErrors() throws Exception {
        // Any status other than GATT_SUCCESS makes the reader report the connection as failed.
        reader.connectionStatus = 133;
        CordovaHost.Results connect = exec("connect", "[\"" + ADDRESS + "\"]");
        PluginResult result = connect.await(1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertTrue(result.getStrMessage(), result.getStrMessage().startsWith("Unable to connect: "));
        // After the failed connection the plugin must have closed the GATT handle.
        assertTrue(shadowOf(reader.gatt).isClosed());
    }

    @Test
    public void powerAndSleepEscapeCommandsReachTheReader() throws Exception {
        connect();
        CordovaHost.Results on = exec("powerOn", "[]");
        on.await(1);
        CordovaHost.Results sleep = exec("noSleep", "[true]");
        sleep.await(1);
        CordovaHost.Results off = exec("powerOff", "[]");
        off.await(1);
        // Each command is awaited before the next is sent, so the reader logs them in call order.
        assertTrue(on.ok(0) && sleep.ok(0) && off.ok(0));
        // The reader logs the commands in call order: powerOn, noSleep(true), then powerOff. The
        // on and off commands differ only in their last byte, 0x01 against 0x00.
        assertArrayEquals(new byte[] {(byte) 0xE0, 0, 0, 0x40, 0x01}, reader.escapeCommands.get(0));
        assertArrayEquals(new byte[] {(byte) 0xE0, 0, 0, 0x48, 0x04}, reader.escapeCommands.get(1));
        assertArrayEquals(new byte[] {(byte) 0xE0, 0, 0, 0x40, 0x00}, reader.escapeCommands.get(2));
    }

    @Test
    public void apduTagAndAtr() throws Exception {
        // Without a connection sendAPDU fails at once with a general error.
        assertEquals("Got an error.", exec("sendAPDU", "[{\"bytes\":[0,164,4,0]}]").last().getStrMessage());
        CordovaHost.Results tags = connect();

        CordovaHost.Results apdu = exec("sendAPDU", "[{\"bytes\":[0,164,4,0]}]");
        // The reply bytes come back as unsigned ints, so 0x90 0x00 reads as [144,0].
        assertEquals("{\"bytes\":[144,0]}", apdu.await(1).getMessage());

        // The listener already holds the connection events, so the wait is for one event beyond
        // its current size.
        int before = tags.size();
        reader.insertCard();
        tags.await(before + 1);
        assertEquals("{\"type\":\"tag\",\"id\":[4,90,17,194]}", tags.last().getMessage());

        CordovaHost.Results atr = exec("addAtrListener", "[]");
        assertTrue(exec("getAtr", "[]").ok(0));
        // await(2) waits for the listener's second result, the one that carries the ATR event.
        JSONObject event = new JSONObject(atr.await(2).getMessage());
        assertEquals("atr", event.getString("type"));
        assertEquals(0x3B, event.getJSONArray("atr").getInt(0));
    }

    @Test
    public void aCommandTheReaderLeavesUnansweredTimesOutAfterFourSecondsAndDisconnects() throws Exception {
        CordovaHost.Results tags = connect();
        // From here on the reader answers no command.
        reader.silent = true;
        CordovaHost.Results on = exec("powerOn", "[]");
        CordovaHost.idleFor(3900);
        // At 3900 ms the command is still pending, with no result at all.
        assertEquals(0, on.size());
        CordovaHost.idleFor(100);
        // At 4000 ms the command fails, and the connection is dropped and reported to the tag
        // listener.
        assertEquals("Unable to poweron.", on.last().getStrMessage());
        assertEquals("disconnected", lastEvent(tags).getString("type"));
    }
}
