/*
 * A shared singleton that checks for Bluetooth hardware, requests the permissions it needs and
 * makes sure the adapter is on. Its feature checks wait on LibPlugin's onReady before reading the
 * activity's package manager. enableBluetooth chains the admin permission, the coarse-location
 * permission and the feature check, then caches the BluetoothManager. When the adapter is off it
 * starts the system enable request, and callers arriving while that request is open share its
 * promise. getPairedDevices builds on enableBluetooth to return the bonded devices.
 */
package com.cytenex.lib;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.apache.cordova.CordovaInterface;

public class BluetoothHelper {

    /**
     * Created by the first Get() call and returned by every later one.
     */
    private static BluetoothHelper instance;

    protected CordovaInterface cordova;
    private BluetoothManager bluetoothManager;
    /**
     * Non-null only while the enable-request activity is open; later callers return it instead of
     * launching a second request.
     */
    private Promise enableBluetoothPromise;


    /**
     * Rejection reason used when the user dismisses the enable request.
     */
    public static class CancelledException extends Exception {}


    /**
     * Protected, so instances come from Get() or from subclasses.
     */
    protected BluetoothHelper() {
    }


    public static BluetoothHelper Get() {
        if (instance == null) {
            instance = new BluetoothHelper();
        }
        return instance;
    }


    public Promise checkForBluetoothLE() {
        DebugLog.log("libPlugin.get");
        return LibPlugin.Get().onReady.then((LibPlugin libPlugin) -> {
            DebugLog.log("hasSystemFeature");
            return libPlugin.cordova.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        });
    }


    public Promise checkForBluetooth() {
        DebugLog.log("libPlugin.get");
        return LibPlugin.Get().onReady.then((LibPlugin libPlugin) -> {
            DebugLog.log("hasSystemFeature");
            return libPlugin.cordova.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
        });
    }


    public Promise requestBluetoothPermission() {
        DebugLog.log("");
        return LibPlugin.Get().requestPermission(Manifest.permission.BLUETOOTH_ADMIN);
    }


    public Promise requestLocationPermission() {
        DebugLog.log("");
        return LibPlugin.Get().requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }


    public Promise getPairedDevices() {
        DebugLog.log("");
        return enableBluetooth().then((BluetoothManager bluetoothManager) -> {
            DebugLog.log("got BluetoothManager");
            // The bonded set is read only after the adapter is confirmed on.
            return bluetoothManager.getAdapter().getBondedDevices();
        });
    }


    public Promise enableBluetooth() {
        DebugLog.log("");
        // The granted values are not inspected; each step only waits for the previous request
        // before going on.
        return requestBluetoothPermission().then(granted -> {
            DebugLog.log("requestLocationPermission");
            return requestLocationPermission();
        }).then(granted -> {
            DebugLog.log("checkForBluetooth");
            return checkForBluetooth();
        }).then((Boolean hasBluetooth) -> {
            DebugLog.log("hasBluetooth");
            if (!hasBluetooth) {
                DebugLog.log("does not have it");
                throw new UnsupportedOperationException("Bluetooth is not supported.");
            }

            DebugLog.log("check bluetoothManager");
            // The manager is fetched once and kept for all later calls.
            if (bluetoothManager == null) {
                DebugLog.log("set bluetoothManager");
                bluetoothManager = (BluetoothManager) LibPlugin.Get().cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                DebugLog.log("check bluetoothManager ... again");
                if (bluetoothManager == null) {
                    throw new UnsupportedOperationException("Bluetooth is not supported.");
                }
            }

            DebugLog.log("check enabled");
            // Already on: fulfil at once without showing any UI.
            if (bluetoothManager.getAdapter().isEnabled()) {
                DebugLog.log("fulfiull");
                return Promise.fulfilled(bluetoothManager);
            }

            DebugLog.log("enable bluetooth");
            if (enableBluetoothPromise == null) {
                enableBluetoothPromise = LibPlugin.Get().startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)).then(r -> {
                    DebugLog.log("on result");
                    // Cleared before the result is inspected, so the next call after this one can
                    // launch a new request.
                    enableBluetoothPromise = null;
                    LibPlugin.ActivityResult result = (LibPlugin.ActivityResult) r;
                    // Only RESULT_CANCELED counts as refusal; any other code, such as RESULT_OK,
                    // fulfils with the cached manager.
                    if (result.code == Activity.RESULT_CANCELED) {
                        DebugLog.log("cabncelled");
                        return Promise.rejected(new CancelledException());
                    } else {
                        DebugLog.log("fulfull bluetoothManager");
                        return Promise.fulfilled(bluetoothManager);
                    }
                });
            }
            DebugLog.log("return enableBluetoothPromise");
            return enableBluetoothPromise;
        });
    }

}
