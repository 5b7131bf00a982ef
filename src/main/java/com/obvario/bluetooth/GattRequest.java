package com.obvario.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * One queued GATT operation of a reader: type 0 reads a characteristic, type 1 turns its
 * notification on or off, type 2 writes a frame to the reader in parts.
 */
class GattRequest {
    final byte type;
    final BluetoothGattCharacteristic characteristic;
    final boolean enable;
    final byte[] data;
    /**
     * How many bytes of data have been written.
     */
    int offset = 0;

    GattRequest(byte type, BluetoothGattCharacteristic characteristic) {
        this(type, characteristic, false, null);
    }

    GattRequest(byte type, BluetoothGattCharacteristic characteristic, boolean enable) {
        this(type, characteristic, enable, null);
    }

    GattRequest(byte type, byte[] data) {
        this(type, null, false, data);
    }

    private GattRequest(byte type, BluetoothGattCharacteristic characteristic, boolean enable, byte[] data) {
        this.type = type;
        this.characteristic = characteristic;
        this.enable = enable;
        this.data = data;
    }
}
