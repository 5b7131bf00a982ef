/*
 * Process-wide singleton holding the Cordova interface and a cached BluetoothManager.
 * enableBluetooth() requests the Bluetooth-admin and then the coarse-location permission, then
 * fulfills with the manager once the adapter is on, showing the system enable request when it is
 * off. setup() must run before any method that uses the activity.
 */
package com.cytenex.cordova.bluetoothNFC;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.apache.cordova.CordovaInterface;

public class BluetoothNfcHelper {
	private Promise enableBluetoothPromise;
	private BluetoothManager bluetoothManager;
	private static BluetoothNfcHelper instance;
	protected CordovaInterface cordova;

	public void setup(CordovaInterface cordova) {
		this.cordova = cordova;
	}

	protected BluetoothNfcHelper() {}

	/**
	 * Creates the shared instance on the first call and returns the same one afterwards.
	 */
	public static BluetoothNfcHelper Get() {
		if(instance==null) {
			instance = new BluetoothNfcHelper();
		}
		return instance;
	}

	public boolean checkForBluetooth() {
		return cordova.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public Promise requestBluetoothPermission() {
		return ActivityAndPermissionResultHandler.Get().requestPermission(Manifest.permission.BLUETOOTH_ADMIN);
	}

	public Promise requestLocationPermission() {
		return ActivityAndPermissionResultHandler.Get().requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/**
	 * Throws UnsupportedOperationException inside the chain when the system has no Bluetooth
	 * service; a cancelled enable request rejects with CancelledException.
	 */
	public Promise enableBluetooth() {
		return this.requestBluetoothPermission().then(new Promise.Callback() {
			@Override
			public Object run(Object value) {
				return requestLocationPermission();
			}
		}).then(new Promise.Callback() {
			@Override
			public Object run(Object value) {
				if(bluetoothManager==null) {
					bluetoothManager = (BluetoothManager) cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
					if(bluetoothManager==null) {
						throw new UnsupportedOperationException("Bluetooth is not supported.");
					}
				}
				if(bluetoothManager.getAdapter().isEnabled()) {
					return Promise.fulfilled(bluetoothManager);
				}
				// Callers arriving while the request is open share one pending promise; the field
				// is cleared when the result returns, so a later call can ask again.
				if(enableBluetoothPromise==null) {
					enableBluetoothPromise = ActivityAndPermissionResultHandler.Get()
							.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
							.then(new Promise.Callback() {
								@Override
								public Object run(Object v) {
									enableBluetoothPromise = null;
									ActivityAndPermissionResultHandler.ActivityResult result = (ActivityAndPermissionResultHandler.ActivityResult) v;
									// Only RESULT_CANCELED counts as refusal; any other result
									// fulfills with the manager without checking the adapter
									// again.
									if (result.code == Activity.RESULT_CANCELED) {
										return Promise.rejected(new BluetoothNfcDeviceScanner.CancelledException());
									}
									return Promise.fulfilled(bluetoothManager);
								}
							});
				}
				return enableBluetoothPromise;
			}
		});
	}
}
