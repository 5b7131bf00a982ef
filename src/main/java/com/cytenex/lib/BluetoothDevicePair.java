/*
 * Pairs one Bluetooth device and reports the outcome as a Promise. pair() waits for LibPlugin's
 * onReady, then registers a receiver for bond-state broadcasts and installs a BondHandler that
 * settles the promise. Only then does it ask the device to create a bond. The receiver ignores
 * broadcasts about other addresses and routes the bonded and none states to the handler. The
 * pairing flag refuses a second pair() on the same instance until the final step unregisters the
 * receiver and clears it.
 */
package com.cytenex.lib;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BluetoothDevicePair {

    /**
     * Set from a pair() call until its promise chain has settled; it belongs to this instance, so
     * it only guards attempts made through the same object.
     */
    boolean pairing = false;
    final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugLog.log("ACTION_BOND_STATE_CHANGED");
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                DebugLog.log("getParcelableExtra");
                BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bond broadcasts arrive for every device; only those whose address matches the
                // device given to the constructor go further.
                if (d.getAddress().equals(device.getAddress())) {
                    DebugLog.log("get int extra");
                    // A missing extra yields 0 and is skipped. BOND_BONDING matches neither branch
                    // below, so only the final bonded or none states settle the promise.
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
                    if (state != 0) {
                        DebugLog.log("check bond");
                        if (state == BluetoothDevice.BOND_BONDED) {
                            DebugLog.log("bond_bonded");
                            bondHandler.onBonded();
                        } else if (state == BluetoothDevice.BOND_NONE) {
                            DebugLog.log("bond_none");
                            bondHandler.onFailed();
                        }
                    }
                }
            }
        }
    };
    BondHandler bondHandler;
    BluetoothDevice device;


    public interface BondHandler {
        void onBonded();
        void onFailed();
    }


    public BluetoothDevicePair(BluetoothDevice device) {
        this.device = device;
    }


    public Promise pair() {
        DebugLog.log("if(pairing)");
        if(pairing) {
            DebugLog.log("Promise.rejected");
            return Promise.rejected(new RuntimeException("Already pairing."));
        }

        DebugLog.log("pairing = true");
        pairing = true;
        // The rest waits until onReady settles; the flag is already set, so a pair() call made
        // meanwhile is rejected.
        return LibPlugin.Get().onReady.then((LibPlugin libPlugin) -> {
            DebugLog.log("new Proise");
            return new Promise(p -> {
                DebugLog.log("registerReceiver");
                libPlugin.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
                // Assigned before createBond so that a broadcast arriving right after the request
                // finds a handler to call.
                bondHandler = new BondHandler() {
                    @Override
                    public void onBonded() {
                        DebugLog.log("on bonded");
                        p.fulfill(null);
                    }

                    @Override
                    public void onFailed() {
                        DebugLog.log("on failed");
                        p.reject(new RuntimeException("Unable to pair."));
                    }
                };
                DebugLog.log("device.createBond");
                // When createBond returns false the promise is rejected directly rather than
                // waiting for a broadcast.
                if (!device.createBond()) {
                    DebugLog.log("cannot create bond");
                    p.reject(new RuntimeException("Unable to pair."));
                }
            }).thenFinally(v -> {
                DebugLog.log("onFinally");
                // Runs on fulfil and on reject, so the receiver is removed and the next pair()
                // allowed either way; v is passed on unchanged.
                libPlugin.unregisterReceiver(mReceiver);
                DebugLog.log("after unregisterReceiver");
                pairing = false;
                return v;
            });
        });
    }

}
