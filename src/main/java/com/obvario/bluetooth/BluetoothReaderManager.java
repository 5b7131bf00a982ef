/*
 * Finds out which reader model a GATT connection belongs to. detectReader ties the callback to
 * this manager and starts service discovery, and when discovery finishes the callback calls back
 * in here. A reader is built for the first model whose listed services are all present and is
 * stored in the callback so later GATT events reach it. The listener is then told, with null when
 * discovery failed or no model matched.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

/**
 * Detects which reader a GATT connection leads to: it discovers the services and makes the reader
 * whose services are all there. The listener gets null when no known reader matches.
 */
public class BluetoothReaderManager {

    public interface OnReaderDetectionListener {
        void onReaderDetection(BluetoothReader reader);
    }

    private OnReaderDetectionListener readerDetectionListener;

    public void setOnReaderDetectionListener(OnReaderDetectionListener listener) {
        readerDetectionListener = listener;
    }

    public boolean detectReader(BluetoothGatt gatt, BluetoothReaderGattCallback callback) {
        callback.manager = this;
        // The return value says only whether discovery started; the outcome arrives later through
        // onServicesDiscovered.
        return gatt.discoverServices();
    }

    void onServicesDiscovered(BluetoothGatt gatt, int status, BluetoothReaderGattCallback callback) {
        BluetoothReader reader = null;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> services = gatt.getServices();
            // A reader made with the no-argument constructor is used only to read the model's
            // service table. The order of the checks decides the model when both tables match.
            if (hasServices(gatt, new Acr1255uj1Reader().serviceUuids)) {
                reader = new Acr1255uj1Reader(gatt, services);
            } else if (hasServices(gatt, new Acr3901us1Reader().serviceUuids)) {
                reader = new Acr3901us1Reader(gatt, services);
            }
        }
        callback.reader = reader;
        if (readerDetectionListener != null) {
            readerDetectionListener.onReaderDetection(reader);
        }
    }

    private static boolean hasServices(BluetoothGatt gatt, UUID[][] serviceUuids) {
        for (UUID[] service : serviceUuids) {
            // Only the first UUID of each row, the service itself, is checked; its characteristics
            // are not.
            if (gatt.getService(service[0]) == null) {
                return false;
            }
        }
        return true;
    }
}
