/*
 * Runs one BLE scan at a time: scan() waits for Bluetooth to be enabled, starts the platform LE
 * scanner, hands each result to the caller's listener and returns a promise that fulfills with
 * null when the scan stops. stopScanning() ends it, from the caller or from the timer posted for
 * the timeout, and reset() clears the shared fields so a new scan can begin. A scan failure
 * rejects the promise.
 */
package com.cytenex.cordova.bluetoothNFC;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;

public class BluetoothNfcDeviceScanner {
	private BluetoothManager bluetoothManager;
	private ScanCallback scanCallback;
	private Promise scanningPromise;
	private Handler threadHandler = new Handler();
	private boolean scanning = false;

	public static class CancelledException extends Exception {
	}

	public interface DeviceFoundListener {
		void onDeviceFound(ScanResult result);
	}

	/**
	 * The check uses the helper's Cordova activity, so BluetoothNfcHelper.setup must have run
	 * first.
	 */
	public BluetoothNfcDeviceScanner() throws UnsupportedOperationException {
		if(!BluetoothNfcHelper.Get().checkForBluetooth()) {
			throw new UnsupportedOperationException("The system feature bluetooth LE is not supported on this device.");
		}
	}

	public void stopScanning() {
		// Does nothing when idle, so both the timer and a manual stop may call it.
		if(scanning) {
			bluetoothManager.getAdapter().getBluetoothLeScanner().stopScan(scanCallback);
			scanningPromise.fulfill(null);
			reset();
		}
	}

	private void reset() {
		// A scan that ended early takes its timer with it, so the timer cannot stop a later scan.
		threadHandler.removeCallbacksAndMessages(null);
		scanning = false;
		scanningPromise = null;
		scanCallback = null;
		bluetoothManager = null;
	}

	/**
	 * timeout is in milliseconds, as postDelayed takes it.
	 */
	public Promise scan(int timeout, DeviceFoundListener listener) {
		if(scanning) {
			return Promise.rejected(new Exception("Cannot scan while already scanning."));
		}
		return BluetoothNfcHelper.Get().enableBluetooth().then((Object v) -> {
			// another scan may have started while Bluetooth was being enabled
			if(scanning) {
				return Promise.rejected(new Exception("Cannot scan while already scanning."));
			}
			bluetoothManager = (BluetoothManager)v;
			// Set before the scan starts so any overlapping scan call is refused.
			scanning = true;
			return new Promise((Promise p) -> {
				scanningPromise = p;
				scanCallback = new ScanCallback() {
					@Override
					public void onScanFailed(int errorCode) {
						scanningPromise.reject(new Exception("Got an error: " + errorCode));
						reset();
					}

					@Override
					public void onScanResult(int callbackType, ScanResult result) {
						listener.onDeviceFound(result);
					}
				};
				bluetoothManager.getAdapter().getBluetoothLeScanner().startScan(scanCallback);
				threadHandler.postDelayed(() -> stopScanning(), timeout);
			});
		});
	}
}
