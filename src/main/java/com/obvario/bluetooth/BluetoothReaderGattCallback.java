/*
 * Receives the GATT events of one connection and forwards them. Connection state changes go to an
 * optional listener, and service discovery goes to the manager set by detectReader. Reads, writes,
 * notifications and descriptor writes go to the reader the manager stored after discovery. Until
 * those fields are set, the matching events are dropped.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * The GATT callback of a reader connection: connection state changes go to its listener, service
 * discovery to the BluetoothReaderManager, and characteristic and descriptor events to the reader
 * the manager detected.
 */
public class BluetoothReaderGattCallback extends BluetoothGattCallback {

    public interface OnConnectionStateChangeListener {
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    }

    private OnConnectionStateChangeListener connectionStateChangeListener;
    /**
     * Set by BluetoothReaderManager.detectReader; discovery results are ignored while it is null.
     */
    BluetoothReaderManager manager;
    /**
     * Set by the manager when discovery ends, to null if no reader matched; reader events are
     * dropped while it is null.
     */
    BluetoothReader reader;

    public void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        connectionStateChangeListener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (connectionStateChangeListener != null) {
            connectionStateChangeListener.onConnectionStateChange(gatt, status, newState);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (manager != null) {
            manager.onServicesDiscovered(gatt, status, this);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A read result reaches the reader's queue only through here, so with no reader the queue
        // never moves on.
        if (reader != null) {
            reader.onCharacteristicRead(characteristic, status);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (reader != null) {
            reader.onCharacteristicWrite(characteristic, status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications go on to the reader, which routes them by UUID.
        if (reader != null) {
            reader.onCharacteristicChanged(characteristic);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (reader != null) {
            reader.onDescriptorWrite(descriptor, status);
        }
    }
}
