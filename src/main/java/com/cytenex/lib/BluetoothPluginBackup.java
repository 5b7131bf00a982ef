/*
 * A Cordova plugin that gives JavaScript Bluetooth device listing, discovery, pairing and RFCOMM
 * sockets through execute(). Devices reach JavaScript as {name, address} objects, and each device
 * converted that way is remembered by address so that later pair and connect actions can find it.
 * Discovery and sockets answer through kept callbacks. Discovery sends one message per device and
 * then a done message; a connected socket sends its endpoint id first, then data, error and close
 * messages. Open sockets are kept by that endpoint id, which socket.write uses to look them up.
 */
package com.cytenex.lib;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothPluginBackup extends CordovaPlugin {

    BluetoothDeviceScanner deviceScanner = null;
    /**
     * Keyed by the endpoint id sent to JavaScript; an entry is added after connect succeeds and
     * removed when the socket closes.
     */
    private HashMap<String, JSBluetoothSocket> sockets = new HashMap<>();
    /**
     * Filled by convertBluetoothDevice; a later device with the same address replaces the earlier
     * entry.
     */
    private HashMap<String, BluetoothDevice> devices = new HashMap<>();


    @Override
    protected void pluginInitialize() {
        // Cordova calls this before any execute(), so LibPlugin has the Cordova interface before
        // the helpers use it.
        LibPlugin.Bootstrap(cordova);
    }


    private JSONObject convertBluetoothDevice(BluetoothDevice device) {
        // Any device shown to JavaScript becomes addressable by later pair and connect actions.
        this.devices.put(device.getAddress(), device);
        JSONObject jd = new JSONObject();
        try {
            jd.put("name", device.getName());
            jd.put("address", device.getAddress());
            return jd;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        if (action.equals("getPairedDevices")) {
            this.getPairedDevices(callbackContext);
            return true;
        }

        if (action.equals("discoverDevices")) {
            // Milliseconds, passed through to the scanner's postDelayed.
            int timeout = args.getInt(0);
            this.discoverDevices(timeout, callbackContext);
            return true;
        }

        if (action.equals("socket.createAndConnect")) {
            // Only devices listed earlier by getPairedDevices or discovery are here; an unknown
            // address gives null.
            BluetoothDevice device = devices.get(args.getString(0));
            String uuid = args.getString(1);
            // connect blocks until the link is up, so it runs on Cordova's thread pool.
            cordova.getThreadPool().execute(() -> this.connect(device, uuid, callbackContext));
            return true;
        }

        if (action.equals("socket.write")) {
            String endpointId = args.getString(0);
            JSONArray sourceArray = args.getJSONArray(1);

            // Each JSON number is narrowed to a byte, keeping its low 8 bits: 255 becomes -1 and
            // 256 becomes 0, so values 0 to 255 round-trip as raw bytes.
            byte[] byteArray = new byte[sourceArray.length()];

            for (int i = 0; i < sourceArray.length(); i++) {
                byteArray[i] = (byte) sourceArray.getInt(i);
            }

            JSBluetoothSocket.WriteData writeData = new JSBluetoothSocket.WriteData();
            writeData.bytes = byteArray;
            writeData.callbackContext = callbackContext;
            JSBluetoothSocket socket = sockets.get(endpointId);
            // The write handler answers on this context once the bytes are written or have failed.
            socket.write(writeData);
            return true;
        }

        if (action.equals("cancelDiscoverDevices")) {
            this.cancelDiscoverDevices(callbackContext);
            return true;
        }

        if (action.equals("pair")) {
            BluetoothDevice device = devices.get(args.getString(0));
            this.pair(device, callbackContext);
            return true;
        }

        // Returning false tells Cordova the action is unknown.
        return false;
    }


    void pair(BluetoothDevice device, CallbackContext callbackContext) {
        // Each call builds its own BluetoothDevicePair, so the pairing flag guards only this
        // single attempt.
        BluetoothDevicePair devicePair = new BluetoothDevicePair(device);
        devicePair.pair().then(v -> {
            callbackContext.success();
            return null;
        }, e -> {
            callbackContext.error(e.getMessage());
            return e;
        });
    }


    void connect(BluetoothDevice bluetoothDevice, String uuid, CallbackContext callbackContext) {
        // A random UUID string serves as the endpoint id that JavaScript passes back in
        // socket.write.
        String endpointId = UUID.randomUUID().toString();
        JSBluetoothSocket socket = new JSBluetoothSocket(bluetoothDevice, uuid, new JSBluetoothSocket.CallbackHandler() {
            @Override
            public void onError(String message) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, message);
                // The callback is kept after an error so that later data and close messages still
                // reach the same JavaScript listener.
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }

            @Override
            public void onData(byte[] bytes) {
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("type", "data");

                    JSONArray jsonArray = new JSONArray();
                    for (byte b : bytes) {
                        // Each byte is added as a signed int from -128 to 127; 0xFF arrives in
                        // JavaScript as -1.
                        jsonArray.put(b);
                    }
                    jo.put("data", jsonArray);

                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jo);
                    pluginResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onClose() {
                // The entry is dropped first, so a write for this endpoint no longer finds the
                // closed socket.
                sockets.remove(endpointId);
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("type", "close");
                    // success without keep-callback ends the callback, so close is the last
                    // message for this endpoint.
                    callbackContext.success(jo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            socket.connect();

            // Registered only after connect returns, so a failed connect leaves no entry.
            sockets.put(endpointId, socket);

            // The first message is the endpoint id as a plain string; the messages after it are
            // objects with a type field.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, endpointId);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);

        } catch (IOException | RuntimeException e) {
            // A device that was never listed or a malformed uuid fails here too.
            callbackContext.error(e.getMessage());
        }
    }


    /**
     * Returns an array of {name, address}. A rejection is reported as an error.
     */
    void getPairedDevices(final CallbackContext callbackContext) {
        // Goes through enableBluetooth, so this can show the system enable request before listing.
        BluetoothHelper.Get().getPairedDevices().then((java.util.Set<BluetoothDevice> bluetoothDevices) -> {
            JSONArray jArr = new JSONArray();
            for (BluetoothDevice d : bluetoothDevices) {
                jArr.put(this.convertBluetoothDevice(d));
            }
            callbackContext.success(jArr);
            return null;
        }).onRejected((Exception e) -> {
            callbackContext.error(e.getMessage());
            return null;
        });
    }


    void cancelDiscoverDevices(CallbackContext callbackContext) {
        if (deviceScanner == null) {
            callbackContext.error("No pending device discovery.");
            return;
        }

        // Fulfils the scan promise, which sends done on the discovery callback and then clears
        // deviceScanner.
        deviceScanner.stopScanning();
        callbackContext.success();
    }


    void discoverDevices(int timeout, final CallbackContext callbackContext) {
        // A discovery is pending while deviceScanner is set; a second one leaves it alone.
        if (deviceScanner != null) {
            callbackContext.error("Cannot scan while already scanning.");
            return;
        }
        // A new scanner for each discovery; it is discarded when its chain ends.
        deviceScanner = new BluetoothDeviceScanner();
        deviceScanner.scan(timeout, new BluetoothDeviceScanner.DeviceFoundListener() {
            @Override
            public void onDeviceFound(BluetoothDevice device) {
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("type", "device");
                    jo.put("device", convertBluetoothDevice(device));

                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jo);
                    pluginResult.setKeepCallback(true);
                    // Found devices keep the callback open; the done or error message below is the
                    // one that ends it.
                    callbackContext.sendPluginResult(pluginResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).then(v -> {
            try {
                JSONObject jo = new JSONObject();
                jo.put("type", "done");
                callbackContext.success(jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return v;
        }, (Exception e) -> {
            // Any rejection, such as a listener error or a refused enable request, ends the
            // callback with its message.
            callbackContext.error(e.getMessage());
            return e;
        }).thenFinally(v -> {
            // Cleared on either outcome so a new discovery can start.
            deviceScanner = null;
            return v;
        });
    }

}
