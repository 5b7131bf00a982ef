/*
 * Runs a Bluetooth LE scan for a fixed time and passes each scan result to the caller's listener.
 * scan() waits for BluetoothHelper to enable Bluetooth, then starts an LE scan with its own
 * ScanCallback and schedules stopScanning after the timeout. stopScanning stops the scan, fulfils
 * the scan's promise and resets the shared fields. A scan failure instead rejects that promise and
 * resets.
 */
package com.cytenex.lib;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;

public class BluetoothLEDeviceScanner {

    private Promise scanningPromise;
    private BluetoothManager bluetoothManager;
    /**
     * Bound to the looper of the thread that builds the scanner; the timeout callback runs there.
     */
    private Handler threadHandler = new Handler();
    private boolean scanning = false;
    private ScanCallback scanCallback;


    public interface DeviceFoundListener {
        void onDeviceFound(ScanResult result);
    }


    public BluetoothLEDeviceScanner() throws UnsupportedOperationException {
        BluetoothHelper.Get().checkForBluetoothLE().then((Boolean supported) -> {
            if (!supported) {
                throw new UnsupportedOperationException("The system feature bluetooth LE is not supported on this device.");
            }
            return null;
        });
    }


    public void stopScanning() {
        // Acts only while scanning, so the timer firing after a cancel or a failure does nothing.
        if (!scanning) {
            return;
        }

        bluetoothManager.getAdapter().getBluetoothLeScanner().stopScan(scanCallback);
        scanningPromise.fulfill(null);
        reset();
    }


    private void reset() {
        scanning = false;
        scanningPromise = null;
        scanCallback = null;
        bluetoothManager = null;
    }


    public Promise scan(int timeout, DeviceFoundListener listener) {
        // This check runs before Bluetooth is enabled; scanning itself is set only after enabling
        // finishes.
        if (scanning) {
            return Promise.rejected(new Exception("Cannot scan while already scanning."));
        }

        return BluetoothHelper.Get().enableBluetooth().then((BluetoothManager bluetoothManager) -> {
            // another scan may have started while Bluetooth was being enabled
            if (scanning) {
                return Promise.rejected(new Exception("Cannot scan while already scanning."));
            }
            this.bluetoothManager = bluetoothManager;
            // Set before the promise body runs, so calls that arrive from here on are refused.
            scanning = true;
            return new Promise(p -> {
                scanningPromise = p;
                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanFailed(int errorCode) {
                        // After reset() scanning is false, so the timer's later stopScanning call
                        // returns without acting.
                        scanningPromise.reject(new Exception("Got an error: " + errorCode));
                        reset();
                    }

                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        listener.onDeviceFound(result);
                    }
                };
                bluetoothManager.getAdapter().getBluetoothLeScanner().startScan(scanCallback);
                // timeout is in milliseconds; 10000 ends the scan ten seconds after it starts
                // unless it fails first.
                threadHandler.postDelayed(this::stopScanning, timeout);
            });
        });
    }


}
