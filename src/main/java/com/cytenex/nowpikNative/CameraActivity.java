/*
 * Hosts the openFrameworks camera screen and its result protocol. onCreate shows a loading dialog,
 * loads the native library and starts a stderr-to-logcat thread at most once per process. After a
 * 100 ms delay it reads a JSON configuration and passes it to native code. Native code later calls
 * the static callbacks, which find the activity through OFAndroid.getContext(), dismiss the dialog
 * or set a result code and finish. Pause, resume, key and menu events are forwarded to OFAndroid.
 */
package com.cytenex.nowpikNative;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import cc.openframeworks.OFActivity;
import cc.openframeworks.OFAndroid;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends OFActivity {

	private static Logger log = Logger.getLogger(CameraActivity.class.getSimpleName());
	OFAndroid ofApp;
	private static Thread errThread;
	ProgressDialog dialog;

	/**
	 * Reads the whole file in 1024-byte chunks, then casts each byte to a char on its own, with no
	 * charset decoding. ASCII text comes through unchanged, but a byte such as 0xC3 becomes the
	 * char U+FFC3.
	 */
	public static String ReadFileToString(String filePath) throws IOException {
		try (FileInputStream fIn = new FileInputStream(filePath)) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			while (true) {
				int len;
				len = fIn.read(buffer);
				if (len == -1) {
					break;
				}
				os.write(buffer, 0, len);
			}
			StringBuilder chars = new StringBuilder();
			for (final byte b : os.toByteArray()) {
				chars.append((char) b);
			}
			return chars.toString();
		} catch (final Exception e) {
			// Every failure is wrapped here, including a missing file or a read error that is
			// already an IOException, so callers find the real error in getCause().
			throw new IOException(e);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The dialog cannot be cancelled and stays up until native code calls onReadyCB.
		dialog = new ProgressDialog(this);
		dialog.setMessage("Loading");
		dialog.setCancelable(false);
		dialog.setInverseBackgroundForced(false);
		dialog.show();

		log.log(Level.INFO, "onCreate");

		OFAndroid.initLibrary();
		String pkgName = getPackageName();
		
		ofApp = new OFAndroid(pkgName, this);

		// errThread is static, so a recreated activity in the same process does not start a second
		// piping thread.
		if (errThread == null) {
			errThread = new Thread() {
				public void run() {
					nativePipeSTDERRToLogcat();
				}
			};
			errThread.start();
		}
	
		Handler handler = new Handler();

		Intent intent = this.getIntent();
		
		final CameraActivity activity = this;
		
		// The Handler was created on the main thread, so this runnable runs there 100 ms later.
		// Any RuntimeException thrown inside it is raised on the main thread.
		handler.postDelayed(new Runnable() {
			public void run() {
				String configuration = intent.getStringExtra("configuration");
				// The Intent extra takes precedence. The file on external storage is read only
				// when the extra is absent, and if neither is available the runnable throws.
				if(configuration == null) {
					try {
						configuration = ReadFileToString("/sdcard/nowpik_config.json");
						Log.d("CameraActivity", "Loaded configuration from /sdcard/nowpik_config.json");
						Log.d("CameraActivity", configuration);
					} catch (Exception e) {
						throw new RuntimeException("No configuration supplied, looked in Intent and in /sdcard/nowpik_config.json", e);
					}
				}
				try {
					JSONObject obj = new JSONObject(configuration);

					boolean launchedDirectlyToActivity = obj.optBoolean("launchedDirectlyToActivity", false);
					if(launchedDirectlyToActivity) {
						Log.d("CameraActivity", "Setting context to myself.");
						// A Context that is already stored is kept, so only the first activity
						// launched directly registers itself.
						if(ContextHolder.getContext() == null) {
							ContextHolder.setContext(activity);
						}
					}
					// featureSettings.appMode is required: if either key is missing, getJSONObject
					// or getString throws JSONException, which is rethrown below as a
					// RuntimeException.
					String appMode = obj.getJSONObject("featureSettings").getString("appMode");
					if(appMode.equals("kiosk")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							}
						});
					}
					// The raw JSON string is passed on, not the parsed object, so native code
					// parses it again.
					updateTakePhotoSettings(configuration);
				} catch (JSONException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
		  }
		}, 100);
	}

	public void updateTakePhotoSettings(String json) {
		nativeUpdateTakePhotoSettings(json);
	}

	public native static void nativePipeSTDERRToLogcat();

	@Override
	protected void onPause() {
		super.onPause();
		ofApp.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ofApp.resume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (OFAndroid.keyDown(keyCode, event))
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (OFAndroid.keyUp(keyCode, event))
			return true;
		else
			return super.onKeyUp(keyCode, event);
	}

	/**
	 * Keys are camera indices as decimal strings, and any camera that is not front-facing is
	 * labelled rear. For example, camera 0 facing back and camera 1 facing front give {"0":"Rear
	 * camera","1":"Front camera"}.
	 */
	public static Map<String, String> getCameras() {
		Map<String, String> cameras = new HashMap<String, String>();

		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);

			String name;
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				name = "Front camera";
			} else {
				name = "Rear camera";
			}
			cameras.put(Integer.toString(i), name);
		}
		return cameras;
	}

	public static native void startCameraPreview();
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (OFAndroid.menuItemSelected(item.getItemId()))
			return true;
		else
			return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// The back button is disabled.
	}
	
	public static native String nativePerformProcessCommand(String s, String saveTo);
	
	/**
	 * initLibrary runs first so that this static entry point can be called without the activity
	 * having gone through onCreate.
	 */
	public static String performProcessCommand(String json, String saveTo) {
		OFAndroid.initLibrary();
		return nativePerformProcessCommand(json, saveTo);
	}
	
	// UI Related
	
	public static native void nativeUpdateTakePhotoSettings(String json);
	
	/**
	 * Every callback below casts OFAndroid.getContext() to CameraActivity, so it throws
	 * ClassCastException if that context is any other type.
	 */
	public static void onReadyCB() {
		CameraActivity camActivity = (CameraActivity)OFAndroid.getContext();
		camActivity.dialog.dismiss();
	}
	
	public static void onPhotoTakenCB(String filepath) {
		CameraActivity camActivity = (CameraActivity)OFAndroid.getContext();
		Intent data = new Intent();
		data.putExtra("json", filepath);
		// Result code 1 marks a photo, and its file path travels under the extra key "json".
		camActivity.setResult(1, data);
		camActivity.finish();
	}

	/**
	 * RESULT_CANCELED means the user cancelled, and no extras are sent.
	 */
	public static void onCancelCB() {
		CameraActivity camActivity = (CameraActivity)OFAndroid.getContext();
		Intent data = new Intent();
		camActivity.setResult(RESULT_CANCELED, data);
		camActivity.finish();
	}

	
	public static void onBackCB() {
		CameraActivity camActivity = (CameraActivity)OFAndroid.getContext();
		Intent data = new Intent();
		data.putExtra("action", "back");
		// onBackCB and onRestartCB both use result code 2, so the caller must read the "action"
		// extra to tell them apart.
		camActivity.setResult(2, data);
		camActivity.finish();
	}

	public static void onRestartCB() {
		CameraActivity camActivity = (CameraActivity)OFAndroid.getContext();
		Intent data = new Intent();
		data.putExtra("action", "restart");
		camActivity.setResult(2, data);
		camActivity.finish();
	}
	
	public static void onRecordingStartedCB() {
		CameraActivity camActivity = (CameraActivity)OFAndroid.getContext();
		// Fixes the orientation in effect when recording starts, so rotating the device cannot
		// recreate the activity during the recording.
		camActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}
	
}
