/*
 * Common base of the smart card reader classes: subclasses pick their GATT characteristics and
 * build frames, and this class sends them through one first-in-first-out list of GattRequest
 * objects. processQueue starts the head request only while mReaderBusy is false. The request stays
 * at the head until its GATT callback passes it to completeRequest, which clears the flag and
 * starts the next; the callbacks are onCharacteristicRead, onDescriptorWrite, or
 * onCharacteristicWrite plus finishResponse for frames. Notifications from onCharacteristicChanged
 * are routed by UUID to the subclass handlers. Static helpers give an XOR checksum and AES-CBC
 * with a zero IV.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the Bluetooth smart card readers. It holds the listeners, the GATT characteristics and
 * the GATT request queue: one read, notification or frame write is in flight at a time, and a
 * written frame holds the queue until its response frame is finished.
 */
public abstract class BluetoothReader {

    public interface OnAtrAvailableListener {
        void onAtrAvailable(BluetoothReader bluetoothReader, byte[] atr, int errorCode);
    }

    public interface OnAuthenticationCompleteListener {
        void onAuthenticationComplete(BluetoothReader bluetoothReader, int errorCode);
    }

    public interface OnCardPowerOffCompleteListener {
        void onCardPowerOffComplete(BluetoothReader bluetoothReader, int errorCode);
    }

    public interface OnCardStatusAvailableListener {
        void onCardStatusAvailable(BluetoothReader bluetoothReader, int cardStatus, int errorCode);
    }

    public interface OnCardStatusChangeListener {
        void onCardStatusChange(BluetoothReader bluetoothReader, int cardStatus);
    }

    /**
     * The value is a String, or the raw bytes for the system ID (0x2A23).
     */
    public interface OnDeviceInfoAvailableListener {
        void onDeviceInfoAvailable(BluetoothReader bluetoothReader, int infoId, Object value, int status);
    }

    public interface OnEnableNotificationCompleteListener {
        void onEnableNotificationComplete(BluetoothReader bluetoothReader, int result);
    }

    public interface OnEscapeResponseAvailableListener {
        void onEscapeResponseAvailable(BluetoothReader bluetoothReader, byte[] response, int errorCode);
    }

    public interface OnResponseApduAvailableListener {
        void onResponseApduAvailable(BluetoothReader bluetoothReader, byte[] apdu, int errorCode);
    }

    /**
     * The standard Client Characteristic Configuration descriptor; processQueue writes the enable
     * or disable value to it for a type 1 request.
     */
    static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Frames are written in parts of at most this many bytes.
     */
    static final int MAX_WRITE_LENGTH = 20;

    final BluetoothReader reader = this;
    /**
     * processQueue starts nothing while this is null, so requests queued before it is set wait in
     * the list.
     */
    BluetoothGatt gatt;

    OnAtrAvailableListener atrListener;
    OnAuthenticationCompleteListener authenticationListener;
    OnCardPowerOffCompleteListener powerOffListener;
    OnCardStatusAvailableListener cardStatusListener;
    OnCardStatusChangeListener cardStatusChangeListener;
    OnDeviceInfoAvailableListener deviceInfoListener;
    OnEnableNotificationCompleteListener enableNotificationListener;
    OnEscapeResponseAvailableListener escapeResponseListener;
    OnResponseApduAvailableListener apduResponseListener;

    /**
     * Each row is a service followed by its characteristics.
     */
    UUID[][] serviceUuids;
    /**
     * onCharacteristicChanged routes notifications on these three UUIDs to the response, battery
     * and card status handlers; any other UUID goes to onUnknownResponse.
     */
    UUID batteryUuid;
    UUID responseUuid;
    UUID mStatusUuid;

    /**
     * The characteristic frames are written to (1) and the one responses are notified on (2).
     */
    BluetoothGattCharacteristic vendorCharacteristic1;
    BluetoothGattCharacteristic vendorCharacteristic2;
    BluetoothGattCharacteristic mStatusCharacteristic;
    BluetoothGattCharacteristic batteryLevelCharacteristic;
    BluetoothGattCharacteristic systemIdCharacteristic;
    BluetoothGattCharacteristic modelNumberCharacteristic;
    BluetoothGattCharacteristic serialNumberCharacteristic;
    BluetoothGattCharacteristic firmwareRevisionCharacteristic;
    BluetoothGattCharacteristic hardwareRevisionCharacteristic;
    BluetoothGattCharacteristic manufacturerNameCharacteristic;
    /**
     * Characteristics whose notifications are switched; onDescriptorWrite counts finished
     * descriptor writes against this list's size.
     */
    List<BluetoothGattCharacteristic> notifyCharacteristics = new ArrayList<>();

    /**
     * notificationStep counts completed descriptor writes. When it reaches the size of
     * notifyCharacteristics, notificationEnabled takes the last request's enable value and
     * notificationRequested is cleared.
     */
    boolean notificationEnabled = false;
    boolean notificationRequested = false;
    int notificationStep = 0;

    /**
     * Pending GATT operations, head first. The head stays in the list while it is in flight and is
     * removed only by completeRequest.
     */
    final LinkedList<GattRequest> mBtQueue = new LinkedList<>();
    final LinkedList<CcidCommand> mCcidQueue = new LinkedList<>();
    /**
     * Set by processQueue when it starts a request and cleared by completeRequest, both times
     * under this object's lock.
     */
    boolean mReaderBusy = false;

    int authState = 0;
    boolean sessionEstablished = false;
    byte[] masterKey = new byte[16];
    byte[] sessionKey = new byte[16];
    byte[] randomA = new byte[16];
    byte[] randomB = new byte[16];

    BluetoothReader() {
    }

    /**
     * setupCharacteristics runs inside this constructor, so the subclass's own field initializers
     * and constructor body have not run yet when it is called.
     */
    BluetoothReader(BluetoothGatt gatt, List<BluetoothGattService> services) {
        this.gatt = gatt;
        setupCharacteristics(services);
    }

    public abstract boolean authenticate(byte[] masterKey);

    public abstract boolean enableNotification(boolean enabled);

    public abstract boolean getCardStatus();

    public abstract boolean getDeviceInfo(int infoId);

    public abstract boolean powerOffCard();

    public abstract boolean powerOnCard();

    public abstract boolean transmitApdu(byte[] apdu);

    public abstract boolean transmitEscapeCommand(byte[] escapeCommand);

    /**
     * Called with every read result, before the read request leaves the queue.
     */
    abstract void dispatchCharacteristic(BluetoothGattCharacteristic characteristic, int status);

    /**
     * Called after every descriptor write, whether or not all notify characteristics are done.
     */
    abstract void notifyEnableComplete();

    /**
     * Receives each notification that arrives on responseUuid.
     */
    abstract boolean handleCommandResponse(byte[] response);

    abstract void notifyBatteryLevel(int batteryValue);

    abstract void reset();

    abstract int mapUuidToInfoId(UUID uuid);

    abstract boolean handleApduResponse(byte[] responseApdu, int errorCode);

    abstract boolean handleAuthOrEscapeResponse(byte[] response, int errorCode);

    abstract void setupCharacteristics(List<BluetoothGattService> services);

    /**
     * A frame notified on the status characteristic.
     */
    void handleCardStatusFrame(byte[] frame) {
    }

    /**
     * A notification on a characteristic the reader does not know.
     */
    void onUnknownResponse(byte[] response) {
    }

    public void setOnAtrAvailableListener(OnAtrAvailableListener listener) {
        atrListener = listener;
    }

    public void setOnAuthenticationCompleteListener(OnAuthenticationCompleteListener listener) {
        authenticationListener = listener;
    }

    public void setOnCardPowerOffCompleteListener(OnCardPowerOffCompleteListener listener) {
        powerOffListener = listener;
    }

    public void setOnCardStatusAvailableListener(OnCardStatusAvailableListener listener) {
        cardStatusListener = listener;
    }

    public void setOnCardStatusChangeListener(OnCardStatusChangeListener listener) {
        cardStatusChangeListener = listener;
    }

    public void setOnDeviceInfoAvailableListener(OnDeviceInfoAvailableListener listener) {
        deviceInfoListener = listener;
    }

    public void setOnEnableNotificationCompleteListener(OnEnableNotificationCompleteListener listener) {
        enableNotificationListener = listener;
    }

    public void setOnEscapeResponseAvailableListener(OnEscapeResponseAvailableListener listener) {
        escapeResponseListener = listener;
    }

    public void setOnResponseApduAvailableListener(OnResponseApduAvailableListener listener) {
        apduResponseListener = listener;
    }

    /**
     * Queues a frame to be written to the command characteristic.
     */
    void writeFrame(byte[] frame) {
        // One type 2 request carries the whole frame; writeNextPart then cuts it into
        // MAX_WRITE_LENGTH pieces.
        mBtQueue.add(new GattRequest((byte) 2, frame));
        processQueue();
    }

    /**
     * Starts the request at the head of the queue unless one is in flight.
     */
    void processQueue() {
        GattRequest request;
        // The peek, the busy check and setting the flag happen under one lock, so two callers
        // cannot both start the head request.
        synchronized (this) {
            request = mBtQueue.peek();
            // When nothing can start, the request stays queued for a later call.
            if (mReaderBusy || request == null || gatt == null) {
                return;
            }
            mReaderBusy = true;
        }

        boolean started;
        // Type 0 is a read, type 1 a notification switch, and any other type a frame write.
        switch (request.type) {
            case 0:
                started = gatt.readCharacteristic(request.characteristic);
                break;
            case 1:
                BluetoothGattDescriptor descriptor =
                        request.characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                // The chain stops at the first false. The notification is switched locally, and
                // the configuration descriptor must exist, take the enable or disable value and be
                // written. Only the descriptor write brings a callback that later completes the
                // request.
                started = gatt.setCharacteristicNotification(request.characteristic, request.enable)
                        && descriptor != null
                        && descriptor.setValue(request.enable
                                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                        && gatt.writeDescriptor(descriptor);
                break;
            default:
                started = writeNextPart(request);
                break;
        }
        // A request that did not start gets no callback, so it is dropped here and the next one is
        // tried; otherwise the busy flag would stay set.
        if (!started) {
            completeRequest(request);
        }
    }

    private boolean writeNextPart(GattRequest request) {
        if (vendorCharacteristic1 == null) {
            return false;
        }
        // For a 45-byte frame the parts are 20, 20 and 5 bytes, and offset goes 0, 20, 40, 45.
        int length = Math.min(MAX_WRITE_LENGTH, request.data.length - request.offset);
        byte[] part = Arrays.copyOfRange(request.data, request.offset, request.offset + length);
        request.offset += length;
        vendorCharacteristic1.setValue(part);
        // A false return means no write callback will come, and both callers then complete the
        // request.
        return gatt.writeCharacteristic(vendorCharacteristic1);
    }

    /**
     * remove compares by identity, since GattRequest keeps Object's equals. The flag is cleared
     * before the recursive processQueue call, which goes on through requests that fail to start.
     */
    private void completeRequest(GattRequest request) {
        synchronized (this) {
            mBtQueue.remove(request);
            mReaderBusy = false;
        }
        processQueue();
    }

    /**
     * Ends the transaction of the frame whose response has arrived, so the next request goes out.
     */
    void finishResponse() {
        // A frame whose last part is written stays at the head; this call is what releases it. A
        // frame still mid-write is left alone.
        GattRequest request = mBtQueue.peek();
        if (request != null && request.type == 2 && request.offset >= request.data.length) {
            completeRequest(request);
        }
    }

    void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
        dispatchCharacteristic(characteristic, status);
        // The result is dispatched in every case, but the head is completed only if it is a read.
        GattRequest request = mBtQueue.peek();
        if (request != null && request.type == 0) {
            completeRequest(request);
        }
    }

    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        GattRequest request = mBtQueue.peek();
        if (request == null || request.type != 2) {
            return;
        }
        // A failed part ends the frame at once, and a successful one sends the next part. After
        // the last part nothing happens here, so the request stays at the head for finishResponse.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            completeRequest(request);
        } else if (request.offset < request.data.length && !writeNextPart(request)) {
            completeRequest(request);
        }
    }

    void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        GattRequest request = mBtQueue.peek();
        if (request == null || request.type != 1) {
            return;
        }
        // Each descriptor write counts one step, whatever its status; with two notify
        // characteristics the state changes only on the second write.
        notificationStep++;
        if (notificationStep >= notifyCharacteristics.size()) {
            notificationEnabled = request.enable;
            notificationRequested = false;
        }
        completeRequest(request);
        notifyEnableComplete();
    }

    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        // Notifications without a UUID or a value are ignored.
        if (uuid == null || value == null) {
            return;
        }
        if (uuid.equals(responseUuid)) {
            handleCommandResponse(value);
        } else if (uuid.equals(batteryUuid) && value.length > 0) {
            // The first byte is read unsigned, so 0xC8 gives 200 rather than -56.
            notifyBatteryLevel(value[0] & 0xff);
        } else if (uuid.equals(mStatusUuid)) {
            handleCardStatusFrame(value);
        } else {
            onUnknownResponse(value);
        }
    }

    /**
     * XOR of length bytes from start.
     */
    static byte calculateChecksum(byte[] data, int start, int length) {
        // XOR over data[start] to data[start + length - 1]. Length 0 gives 0, order does not
        // matter, and for example 0x01 and 0x03 give 0x02.
        byte checksum = 0;
        for (int i = start; i < start + length; i++) {
            checksum ^= data[i];
        }
        return checksum;
    }

    /**
     * AES-CBC with a zero IV; the message is padded with 0xFF to whole blocks.
     */
    static byte[] encrypt(byte[] key, byte[] message) throws GeneralSecurityException {
        // Rounds up to whole 16-byte blocks, so 17 bytes become 32 and 16 stay 16; the fill left
        // after the message is 0xFF.
        byte[] padded = new byte[(message.length + 15) / 16 * 16];
        Arrays.fill(padded, (byte) 0xFF);
        System.arraycopy(message, 0, padded, 0, message.length);
        return aes(Cipher.ENCRYPT_MODE, key).doFinal(padded);
    }

    static void decrypt(byte[] key, byte[] input, int inputOffset, int length, byte[] output,
                        int outputOffset) throws GeneralSecurityException {
        // Nothing is unpadded, and with NoPadding a length that is not a multiple of 16 makes
        // doFinal throw.
        aes(Cipher.DECRYPT_MODE, key).doFinal(input, inputOffset, length, output, outputOffset);
    }

    private static Cipher aes(int mode, byte[] key) throws GeneralSecurityException {
        // A new Cipher is made for each call, so none is shared between calls, and each call
        // starts from the same all-zero IV.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }
}
