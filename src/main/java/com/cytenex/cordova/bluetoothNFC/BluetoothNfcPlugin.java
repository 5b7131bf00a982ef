/*
 * Bridges JavaScript calls from a Cordova web view to a Bluetooth NFC reader. initialize builds a
 * scanner and a connection object, and execute sends each action string to one of them. Most
 * actions turn the Promise the call returns into a success or error on the CallbackContext. Scan
 * results and the tag, connect, disconnect and ATR events are sent with keepCallback set, so one
 * JavaScript callback receives many results. Permission and activity results are forwarded to the
 * handler that initialize registered this plugin with.
 */
package com.cytenex.cordova.bluetoothNFC;

import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothNfcPlugin extends CordovaPlugin {
    private static final String TAG = "BluetoothNfcPlugin";

    /**
     * Set only after both the scanner and the connection are constructed without throwing; while
     * false, every action is answered with an error.
     */
    boolean bluetoothSupported = false;

    BluetoothNfcDeviceScanner deviceScanner;
    BluetoothNfcConnection connection;

    /**
     * The tag listeners read this field when an event fires, so each event goes to the most
     * recently registered callback.
     */
    CallbackContext onTagCallback;
    CallbackContext onAtrCallback;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // These two run outside the try block, so their setup does not depend on the scanner or
        // connection constructors succeeding.
        ActivityAndPermissionResultHandler.Get().setup(this);
        BluetoothNfcHelper.Get().setup(cordova);
        try {
            deviceScanner = new BluetoothNfcDeviceScanner();
            connection = new BluetoothNfcConnection(cordova);
            bluetoothSupported = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, action);
        boolean handled = false;
        // On this path handled stays false, so execute returns false after sending the error.
        if(!bluetoothSupported) {
            callbackContext.error("Bluetooth is not supported.");
        } else if (action.equals("scan")) {
            handled = true;
            // Scans for 10000 ms. Each device found is sent as a {name, address} object with
            // keepCallback, so the callback stays open. When the scan promise settles, the final
            // success or error is sent.
            deviceScanner.scan(10000,result -> {
                try {
                    JSONObject device = new JSONObject();
                    device.put("name", result.getDevice().getName());
                    device.put("address", result.getDevice().getAddress());
                    PluginResult handlerResult  = new PluginResult(PluginResult.Status.OK, device);
                    handlerResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(handlerResult);
                } catch(JSONException e){
                    // A failure building one device object is rethrown unchecked rather than
                    // reported to the callback.
                    throw new RuntimeException(e);
                }
            }).then((v) -> {
                callbackContext.success();
                return null;
            }, (v) -> {
                // Rejection reasons that are not exceptions are turned into text with
                // String.valueOf.
                callbackContext.error(v instanceof Exception ? ((Exception)v).getMessage() : String.valueOf(v));
                return null;
            });
        } else if (action.equals("stopScanning")) {
            handled = true;
            deviceScanner.stopScanning();
            callbackContext.success();
        } else if (action.equals("powerOn")) {
            handled = true;
            connection.powerOn().then((v)->{
                callbackContext.success();
                return null;
            }, (v)->{
                if(v instanceof Exception){
                    Exception e = (Exception)v;
                    e.printStackTrace();
                }
                callbackContext.error("Unable to poweron.");
                return null;
            });
        } else if (action.equals("powerOff")) {
            handled = true;
            connection.powerOff().then((v)->{
                callbackContext.success();
                return null;
            }, (v)->{
                if(v instanceof Exception){
                    Exception e = (Exception)v;
                    e.printStackTrace();
                }
                callbackContext.error("Unable to poweroff");
                return null;
            });
        } else if (action.equals("getIsConnected")){
            handled = true;
            JSONObject result = new JSONObject();
            // Answered at once from the connection's current state, without waiting on any
            // promise.
            result.put("connected", connection.isConnected());
            callbackContext.success(result);
        } else if (action.equals("sendAPDU")){
            handled = true;
            // Expects the first argument to be an object whose bytes array holds integers. The
            // cast keeps the low eight bits, so 255 becomes the byte -1 and 256 becomes 0.
            JSONObject obj = data.getJSONObject(0);
            JSONArray jsonBytes = obj.getJSONArray("bytes");
            byte[] bytes = new byte[jsonBytes.length()];
            for(int i = 0;i < jsonBytes.length();++i){
                bytes[i] = (byte)jsonBytes.getInt(i);
            }
            connection.sendApduCommand(bytes).then((arg)->{
                try {
                    byte[] response = (byte[])arg;
                    JSONArray responseBytes = new JSONArray();
                    for(int i = 0; i < response.length; ++i){
                        // Masking with 0xFF turns signed bytes back into 0 to 255, so the byte
                        // -112 reaches JavaScript as 144.
                        responseBytes.put(response[i]&0xFF);
                    }
                    JSONObject json = new JSONObject();
                    json.put("bytes", responseBytes);
                    callbackContext.success(json);
                } catch(Exception e){
                    callbackContext.error(e.getMessage());
                }
                return null;
            }, (Object error)->{
                callbackContext.error("Got an error.");
                return null;
            });
        } else if (action.equals("getConnectedDevice")){
            handled = true;
            if(connection.isConnected()){
                try{
                    JSONObject obj = new JSONObject();
                    obj.put("address", connection.getConnectedAddress());
                    obj.put("name", connection.getConnectedName());
                    callbackContext.success(obj);
                } catch(Exception e){
                    callbackContext.error(e.getMessage());
                }
            } else {
                callbackContext.error("Not connected.");
            }
        } else if (action.equals("noSleep")){
            handled = true;
            if(connection.isConnected()){
                // A true first argument selects the byte 0x04 and false selects 0x00; the request
                // is sent only while connected.
                connection.setSleepMode(data.getBoolean(0) ? (byte)0x04 : (byte)0x00).then((v)->{
                    callbackContext.success();
                    return null;
                }, (v)->{
                    if(v instanceof Exception){
                        Exception e = (Exception)v;
                        e.printStackTrace();
                    }
                    callbackContext.error("Failed to set no sleep.");
                    return null;
                });
            } else {
                callbackContext.error("Not connected.");
            }
        } else if (action.equals("addTagListener")){
            handled = true;
            // Calling this action again replaces the stored callback and registers all three
            // listeners on the connection again.
            onTagCallback = callbackContext;
            // Reports a connection with the device's address and name. All three listeners tag
            // their events with a type field so JavaScript can tell them apart on the shared
            // callback.
            connection.setOnConnectListener(()->{
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("type", "connected");
                    obj.put("address", connection.getConnectedAddress());
                    obj.put("name", connection.getConnectedName());
                    PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                    result.setKeepCallback(true);
                    onTagCallback.sendPluginResult(result);
                } catch(Exception e){
                    e.printStackTrace();
                }
            });
            connection.setOnTagListener(bytes -> {
                try {
                    JSONObject obj = new JSONObject();
                    JSONArray arr = new JSONArray();
                    // Tag id bytes are masked to 0 to 255, the same way as APDU replies.
                    for (int i = 0; i < bytes.length; i++) {
                        arr.put(bytes[i] & 0xFF);
                    }
                    obj.put("type", "tag");
                    obj.put("id", arr);
                    PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                    result.setKeepCallback(true);
                    onTagCallback.sendPluginResult(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
            connection.setOnDisconnectListener(()->{
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("type", "disconnected");
                    PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                    result.setKeepCallback(true);
                    onTagCallback.sendPluginResult(result);
                } catch(JSONException e){
                    e.printStackTrace();
                }
            });
            // An empty OK with keepCallback acknowledges the registration while leaving the
            // callback open for later events.
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            result.setKeepCallback(true);
            onTagCallback.sendPluginResult(result);
        } else if (action.equals("addAtrListener")){
            handled = true;
            // Same pattern as addTagListener, but only the ATR listener is registered, on its own
            // callback.
            onAtrCallback = callbackContext;
            connection.setOnAtrListener(bytes -> {
                try {
                    JSONObject obj = new JSONObject();
                    JSONArray arr = new JSONArray();
                    for (int i = 0; i < bytes.length; i++) {
                        arr.put(bytes[i] & 0xFF);
                    }
                    obj.put("type", "atr");
                    obj.put("atr", arr);
                    PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                    result.setKeepCallback(true);
                    onAtrCallback.sendPluginResult(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            result.setKeepCallback(true);
            onAtrCallback.sendPluginResult(result);
        } else if (action.equals("connect")) {
            handled = true;
            // The first argument is passed to activate as a string; success is reported only once
            // the returned promise fulfills.
            connection.activate(data.getString(0)).then((v)->{
                    callbackContext.success();
                return null;
            }, (v)->{
                if(v instanceof Exception){
                    Exception e = (Exception)v;
                    e.printStackTrace();
                }
                callbackContext.error(((Exception)v).getMessage());
                return null;
            });
        } else if (action.equals("getAtr")) {
            handled = true;
            // The call's outcome is not waited on, so success is sent straight away.
            connection.getAtr();
            callbackContext.success();
        } else if (action.equals("disconnect")) {
            handled = true;
            connection.disconnect();
            callbackContext.success();
        }
        return handled;
    }

    @Override
    public void onRequestPermissionResult(
            int requestCode, String[] permissions, int[] grantResults)
            throws JSONException {
        // Forwarded to the shared handler that initialize set up with this plugin.
        ActivityAndPermissionResultHandler.Get().onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityAndPermissionResultHandler.Get().onActivityResult(requestCode,resultCode,data);
    }
}
