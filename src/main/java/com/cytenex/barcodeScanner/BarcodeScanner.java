/*
 * Opens the camera scanner screen for the "scan" action and sends its answer to JavaScript.
 * execute keeps the caller's callback in a field, packs the requested format names and the light
 * flag into the Intent, and starts CameraScannerActivity. onActivityResult then reads the "data"
 * and "format" extras that the scanner set and answers that stored callback.
 */
package com.cytenex.barcodeScanner;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeScanner extends CordovaPlugin {

	private static final String TAG = BarcodeScanner.class.getName();
	private static final int BARCODE_SCAN_RESULT = 1;

	private CordovaWebView webView;
	CallbackContext callbackContext;
	CallbackContext bluetoothCallbackContext;
	CallbackContext captureCallbackContext;

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		boolean result = false;

		// Scan code
		if ("scan".equals(action)) {
			this.callbackContext = callbackContext;
			Intent intent = new Intent(cordova.getActivity().getBaseContext(), CameraScannerActivity.class);

			result = true;
			List<String> types = new ArrayList<String>();
			boolean autoLightSwitch = false;
			// args[0] is a JSON array of format names, such as ["QR_CODE","EAN_13"]. They are
			// passed on as strings, and the activity turns them into BarcodeFormat values.
			if (args.length() >= 1) {
				JSONArray typesJSON = args.getJSONArray(0);
				for (int i = 0; i < typesJSON.length(); i++) {
					types.add(typesJSON.getString(i));
				}
			}
			if (args.length() >= 2) {
				autoLightSwitch = args.getBoolean(1);
			}
			if (types != null) {
				intent.putExtra(CameraScannerActivity.FORMATS, types.toArray(new String[types.size()]));
			}
			if (autoLightSwitch) {
				intent.putExtra(CameraScannerActivity.AUTO_LIGHT_SWITCH, true);
			}
			// Passing this plugin makes Cordova route the finished activity back to
			// onActivityResult below.
			this.cordova.startActivityForResult(this, intent, BARCODE_SCAN_RESULT);
		}

		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(TAG, "Got activity result");
		JSONObject obj = new JSONObject();
		// When the close button cancels, both extras are null, and org.json drops a key that is
		// put with null. The object then holds neither text nor format.
		if (intent != null) {
			try {
				obj.put("text", intent.getStringExtra("data"));
				obj.put("format", intent.getStringExtra("format"));
			} catch (JSONException ex) {
				this.callbackContext.error(ex.getMessage());
			}
		}
		this.callbackContext.success(obj);
	}
}
