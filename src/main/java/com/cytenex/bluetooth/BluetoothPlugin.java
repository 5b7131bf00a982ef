/*
 * Bridges Bluetooth listing, discovery, pairing and RFCOMM sockets to JavaScript through Cordova:
 * execute maps each action name to a method that answers on the given callback context. Devices
 * from the paired list or from discovery are remembered by address in devices, where pair and
 * socket.createAndConnect look them up. A connected socket is stored under a fresh random id,
 * which JavaScript gets back and passes to socket.write and socket.close.
 */
package com.cytenex.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.cytenex.lib.BluetoothDevicePair;
import com.cytenex.lib.BluetoothDeviceScanner;
import com.cytenex.lib.BluetoothHelper;
import com.cytenex.lib.LibPlugin;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothPlugin extends CordovaPlugin {
	
	/**
	 * Keyed by the random id made in connect; an entry is added once the connection is up and
	 * removed when the socket reports close.
	 */
	private HashMap<String, JSBluetoothSocket> sockets = new HashMap<>();
	/**
	 * Filled only by convertBluetoothDevice, and a device seen again replaces the earlier entry
	 * for its address.
	 */
	private HashMap<String, BluetoothDevice> devices = new HashMap<>();
	BluetoothDeviceScanner deviceScanner = null;
	
	@Override
	protected void pluginInitialize() {
		LibPlugin.Bootstrap(cordova);
	}
	
	/**
	 * Besides building the JSON with name and address, records the device so later calls can find
	 * it by address; a JSONException is rethrown unchecked.
	 */
	private JSONObject convertBluetoothDevice(BluetoothDevice device) {
		devices.put(device.getAddress(), device);
		
		JSONObject json = new JSONObject();
		try {
			json.put("name", device.getName());
			json.put("address", device.getAddress());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		
	  return json;
  }

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		if(action.equals("getPairedDevices")) {
			getPairedDevices(callbackContext);
			return true;
		} else if(action.equals("discoverDevices")) {
			discoverDevices(args.getInt(0), callbackContext);
			return true;
		} else if(action.equals("socket.createAndConnect")) {
			// The arguments are the device address and the service UUID string. connect blocks until
			// the link is up, so it runs on Cordova's thread pool.
			BluetoothDevice device = devices.get(args.getString(0));
			String serviceUuid = args.getString(1);
			cordova.getThreadPool().execute(() -> this.connect(device, serviceUuid, callbackContext));
			return true;
		} else if(action.equals("socket.write")) {
			String uuid = args.getString(0);
			
			JSONArray jsonBytes = args.getJSONArray(1);
			// Each JSON number is narrowed by the byte cast to its low 8 bits, so 255 becomes -1
			// and 256 becomes 0.
			byte[] bytes = new byte[jsonBytes.length()];
			for (int i = 0; i < jsonBytes.length(); i++) {
				bytes[i] = (byte)jsonBytes.getInt(i);
			}

			JSBluetoothSocket.WriteData data = new JSBluetoothSocket.WriteData();
			data.bytes = bytes;
			data.callbackContext = callbackContext;
			
			JSBluetoothSocket socket = sockets.get(uuid);
			// The write handler answers on this context once the bytes are written or have failed.
			socket.write(data);
			
			return true;
		} else if(action.equals("socket.close")) {
			String uuid = args.getString(0);
			
			JSBluetoothSocket socket = sockets.get(uuid);
			// close only queues the close on the socket's own thread, so this success does not
			// wait for it; the connect callback gets the final close event later.
			socket.close();
			
			callbackContext.success();
			
			return true;
		} else if(action.equals("cancelDiscoverDevices")) {
			this.cancelDiscoverDevices(callbackContext);
			return true;
		} else if(action.equals("pair")) {
			this.pair(devices.get(args.getString(0)), callbackContext);
			return true;
		}
		
		// Returning false tells Cordova the action name is unknown.
		return false;
	}	
	
	void pair(BluetoothDevice device, final CallbackContext callbackContext) {
		BluetoothDevicePair pair = new BluetoothDevicePair(device);
		
		pair.pair().then((v) -> {
			callbackContext.success();
			return null;
		}, (e) -> {
			callbackContext.error(e.getMessage());
			return e;
		});
	}

	void connect(BluetoothDevice device, String uuid, final CallbackContext callbackContext) {
		// This id is only the handle given to JavaScript; the service uuid passed in is what
		// selects the remote RFCOMM service.
		final String remoteUUID = UUID.randomUUID().toString();
		
		// All three handlers answer on the same callback context: data and errors keep it open,
		// while close sends a final result.
		final JSBluetoothSocket socket = new JSBluetoothSocket(device, uuid, new JSBluetoothSocket.CallbackHandler() {
			@Override
      public void onError(String message) {
      	PluginResult result = new PluginResult(PluginResult.Status.ERROR, message);
      	result.setKeepCallback(true);
      	callbackContext.sendPluginResult(result);
      }

			@Override
      public void onData(byte[] data) {
				try {
		      JSONObject json = new JSONObject();
		      json.put("type", "data");
		      JSONArray jsonData = new JSONArray();
		      // Each byte is widened with its sign, so 0xFF arrives in JavaScript as -1.
		      for (Byte b : data) {
		      	jsonData.put((int)b);
					}
		      
					json.put("data", jsonData);
					PluginResult result = new PluginResult(PluginResult.Status.OK, json);
	      	result.setKeepCallback(true);
	      	callbackContext.sendPluginResult(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
      }

			@Override
      public void onClose() {
	      // Runs on the UI thread once the socket thread has shut the connection; the handle is
	      // dropped and the result, not kept, ends this callback.
	      sockets.remove(remoteUUID);
	      try {
		      JSONObject json = new JSONObject();
		      json.put("type", "close");
		      callbackContext.success(json);
	      } catch (JSONException e) {
		      e.printStackTrace();
	      }
      }
      
    });
		
		try {
			socket.connect();
			// The handle is stored only after connect returns, and the first OK result on this
			// callback carries it; later results on the same callback are data and close events.
			sockets.put(remoteUUID, socket);
			
			PluginResult result = new PluginResult(PluginResult.Status.OK, remoteUUID);
    	result.setKeepCallback(true);
    	callbackContext.sendPluginResult(result);
		} catch (IOException | RuntimeException e) {
			// A device that was never listed or a malformed uuid fails here too.
			callbackContext.error(e.getMessage());
		}
	}

	void getPairedDevices(final CallbackContext callbackContext) {
		BluetoothHelper.Get().getPairedDevices().then((java.util.Set<BluetoothDevice> setDevice) -> {
			JSONArray json = new JSONArray();
			for(BluetoothDevice device : setDevice) {
				json.put(convertBluetoothDevice(device));
			}
			
			callbackContext.success(json);
			return null;
		}).onRejected((Exception e) -> {
			callbackContext.error(e.getMessage());
			return null;
		});
	}

	void cancelDiscoverDevices(final CallbackContext callbackContext) {
		if(deviceScanner == null) {
			callbackContext.error("No pending device discovery.");
		} else {
			// Success is sent right after asking the scanner to stop; deviceScanner itself is
			// reset only by the finally handler in discoverDevices.
			deviceScanner.stopScanning();
			callbackContext.success();
		}
	}
	
	void discoverDevices(int timeout, final CallbackContext callbackContext) {
		// A discovery is pending while deviceScanner is set; a second one leaves it alone.
		if(deviceScanner != null) {
			callbackContext.error("Cannot scan while already scanning.");
			return;
		}
		deviceScanner = new BluetoothDeviceScanner();
		
	  // Each found device goes out as a kept-open result of type device, and the discovery ends
	  // with either a final result of type done or an error.
	  deviceScanner.scan(timeout, (device) -> {
		  try {
			  JSONObject json = new JSONObject();
			  json.put("type", "device");
			  json.put("device", convertBluetoothDevice(device));
			  PluginResult result = new PluginResult(PluginResult.Status.OK, json);
		    result.setKeepCallback(true);
		    callbackContext.sendPluginResult(result);
		  } catch (JSONException e) {
			  e.printStackTrace();
		  }
		}).then((v) -> {
			try {
				JSONObject json = new JSONObject();
			  json.put("type", "done");
			  callbackContext.success(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		  return v;
		}, (Exception e) -> {
			callbackContext.error(e.getMessage());
			return e;
		}).thenFinally((v) -> {
			// Runs after both success and failure, so a new discovery can start afterwards.
			deviceScanner = null;
		  return v;
		});
	}
}
