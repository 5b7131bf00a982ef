/*
 * Runs classic Bluetooth discovery for a fixed time and hands each found device to the caller's
 * listener. scan() first has BluetoothHelper enable Bluetooth, then registers a receiver for
 * found-device broadcasts, starts discovery and schedules stopScanning after the timeout. The
 * promise it builds is fulfilled by stopScanning, whether from the timer or an outside call, and
 * rejected when the listener throws. Its final step clears pending and calls stopScanning again.
 * Together the scanning and pending flags refuse an overlapping scan.
 */
package com.cytenex.lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public class BluetoothDeviceScanner {

    private Promise scanningPromise;
    private BluetoothManager bluetoothManager;
    /**
     * new Handler() binds to the looper of the thread that builds the scanner, so the timeout
     * callback runs on that thread.
     */
    private Handler threadHandler = new Handler();
    private boolean scanning = false;
    /**
     * From scan() until its promise chain ends, Bluetooth enabling included.
     */
    private boolean pending = false;
    private DeviceFoundListener scanCallback;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // scanCallback is the wrapper installed inside scan()'s promise around the
                // caller's listener.
                scanCallback.onDeviceFound(device);
            }
        }
    };


    public interface DeviceFoundListener {
        void onDeviceFound(BluetoothDevice device);
    }


    public BluetoothDeviceScanner() throws UnsupportedOperationException {
        BluetoothHelper.Get().checkForBluetooth().then((Boolean supported) -> {
            if (!supported) {
                throw new UnsupportedOperationException("The system feature bluetooth LE is not supported on this device.");
            }
            return null;
        });
    }


    public void stopScanning() {
        // The timer, a cancel and scan()'s final step can each call this; only the first call
        // while scanning acts, because reset() clears the flag.
        if (!scanning) {
            return;
        }
        scanning = false;
        LibPlugin.Get().unregisterReceiver(mReceiver);
        bluetoothManager.getAdapter().cancelDiscovery();
        // Settles the promise created in scan(), which lets that chain's final step run.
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
        if (scanning || pending) {
            return Promise.rejected(new Exception("Cannot scan while already scanning."));
        }
        // Set before any asynchronous work, so a second scan() made while Bluetooth is still being
        // enabled is refused.
        pending = true;

        return BluetoothHelper.Get().enableBluetooth().then((BluetoothManager bluetoothManager) -> {
            this.bluetoothManager = bluetoothManager;
            // scanning turns true only after Bluetooth is enabled; until then pending keeps the
            // guard at the top of scan() closed.
            scanning = true;
            // The value this returns is passed on as x and not used.
            return LibPlugin.Get().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        }).then(x -> {
            return new Promise(p -> {
                scanningPromise = p;
                scanCallback = new DeviceFoundListener() {
                    @Override
                    public void onDeviceFound(BluetoothDevice device) {
                        // A RuntimeException from the caller's listener rejects the scan instead
                        // of escaping the receiver, and discovery then stops in the final step.
                        try {
                            listener.onDeviceFound(device);
                        } catch (RuntimeException e) {
                            p.reject(e);
                        }
                    }
                };
                bluetoothManager.getAdapter().startDiscovery();
                // timeout is in milliseconds, as postDelayed takes it; 12000, for example, stops
                // discovery after twelve seconds unless it is stopped sooner.
                threadHandler.postDelayed(this::stopScanning, timeout);
            });
        }).thenFinally(v -> {
            // pending is cleared before stopScanning so that a new scan can start as soon as this
            // chain ends.
            pending = false;
            stopScanning();
            return v;
        });
    }


}
