/*
 * Drives a Bluetooth LE smart-card reader over GATT. Public calls wrap CCID-style commands (power
 * on, power off, slot status, APDU transfer, escape) in a 7-byte header with an XOR checksum.
 * buildFrame then puts that message in a framed packet, AES-encrypted with sessionKey once a
 * session exists, and sendFrame queues it as a GATT write. Replies arrive through
 * handleCommandResponse: reassembleFrame joins 20-byte chunks, processResponseFrame checks both
 * checksums and decrypts, pairs the reply with mCcidQueue by sequence number, and routes it to a
 * listener. Authentication is a two-step escape exchange tracked by authState 0, 1 and 2 that ends
 * by building sessionKey, while apduState drives chained transfer of APDUs longer than 256 bytes.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides access to an ACR1255uj1 Bluetooth Reader.
 */
public class Acr1255uj1Reader extends BluetoothReader {

    /**
     * The callback interface to be invoked when the reader responses to the
     * battery level request.
     *
     */
    public interface OnBatteryLevelAvailableListener {

        /**
         * Called when the reader responses to the battery level request.
         *
         * @param bluetoothReader the Bluetooth reader.
         * @param batteryLevel the battery level.
         * @param status the operation status.
         */
        public void onBatteryLevelAvailable(BluetoothReader bluetoothReader,
                                            int batteryLevel, int status);

    }

    /**
     * The callback interface to be invoked when the battery level changes.
     *
     */
    public interface OnBatteryLevelChangeListener {

        /**
         * Called when the battery level changes.
         *
         * @param bluetoothReader the Bluetooth reader.
         * @param batteryLevel the battery level.
         */
        public void onBatteryLevelChange(
                BluetoothReader bluetoothReader, int batteryLevel);

    }

    private static final String TAG = Acr1255uj1Reader.class.getSimpleName();

    /**
     * Standard Bluetooth Device Information service; the characteristic UUIDs below belong to it,
     * and their 16-bit short forms (0x2A23 to 0x2A29) double as the info IDs used by getDeviceInfo
     * and mapUuidToInfoId.
     */
    static final UUID DEVICE_INFO_SERVICE = UUID
            .fromString("0000180A-0000-1000-8000-00805F9B34FB");
    static final UUID SYSTEM_ID_CHARACTERISTIC = UUID
            .fromString("00002A23-0000-1000-8000-00805F9B34FB");
    static final UUID MODEL_NUMBER_CHARACTERISTIC = UUID
            .fromString("00002A24-0000-1000-8000-00805F9B34FB");
    static final UUID SERIAL_NUMBER_CHARACTERISTIC = UUID
            .fromString("00002A25-0000-1000-8000-00805F9B34FB");
    static final UUID FIRMWARE_REVISION_CHARACTERISTIC = UUID
            .fromString("00002A26-0000-1000-8000-00805F9B34FB");
    static final UUID HARDWARE_REVISION_CHARACTERISTIC = UUID
            .fromString("00002A27-0000-1000-8000-00805F9B34FB");
    static final UUID MANUFACTURER_NAME_CHARACTERISTIC = UUID
            .fromString("00002A29-0000-1000-8000-00805F9B34FB");

    /**
     * Standard Battery service; the level characteristic's first byte is read unsigned in
     * dispatchCharacteristic, and setupCharacteristics puts this characteristic first in
     * notifyCharacteristics.
     */
    static final UUID BATTERY_SERVICE = UUID
            .fromString("0000180F-0000-1000-8000-00805F9B34FB");
    static final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID
            .fromString("00002A19-0000-1000-8000-00805F9B34FB");

    /**
     * Vendor service: characteristic 2 is set as responseUuid and added to notifyCharacteristics,
     * so reader replies come through it; characteristic 1 is only looked up into
     * vendorCharacteristic1 here.
     */
    private static UUID VENDOR_SERVICE = UUID
            .fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    private static UUID VENDOR_CHARACTERISTIC_1 = UUID
            .fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    private static UUID VENDOR_CHARACTERISTIC_2 = UUID
            .fromString("0000FFF2-0000-1000-8000-00805F9B34FB");

    /**
     * Each row lists a service UUID first and then that service's characteristic UUIDs; both
     * constructors assign this table to serviceUuids.
     */
    private static final UUID[][] SERVICE_TABLE = {
            {
                    DEVICE_INFO_SERVICE,

                    SYSTEM_ID_CHARACTERISTIC,
                    MODEL_NUMBER_CHARACTERISTIC,
                    SERIAL_NUMBER_CHARACTERISTIC,
                    FIRMWARE_REVISION_CHARACTERISTIC,
                    HARDWARE_REVISION_CHARACTERISTIC,
                    MANUFACTURER_NAME_CHARACTERISTIC
            },
            {
                    BATTERY_SERVICE,

                    BATTERY_LEVEL_CHARACTERISTIC
            },
            {
                    VENDOR_SERVICE,

                    VENDOR_CHARACTERISTIC_2,
                    VENDOR_CHARACTERISTIC_1
            }
    };

    /**
     * Escape command that startAuthentication sends to open authentication; the reply is
     * recognised by 0xE1 in byte 0 and 0x45 in byte 3, the values AUTH_REQUEST_RESULT_COMMAND
     * holds at those positions.
     */
    private static final byte[] AUTH_REQUEST_COMMAND = new byte[]{
            (byte) 0xE0, 0x00, 0x00, 0x45, 0x00
    };

    private static final byte[] AUTH_REQUEST_RESULT_COMMAND = new byte[]{
            (byte) 0xE1, 0x00, 0x00, 0x45, 0x00
    };

    /**
     * First five bytes of the 37-byte command built by sendAuthResponse, followed by 32
     * transformed random bytes; the reply to it is recognised by 0xE1 and 0x46, as in
     * AUTH_RESPONSE_RESULT_COMMAND.
     */
    private static final byte[] AUTH_RESPONSE_COMMAND = new byte[]{
            (byte) 0xE0, 0x00, 0x00, 0x46, 0x00
    };

    private static final byte[] AUTH_RESPONSE_RESULT_COMMAND = {
            (byte) 0xE1, 0x00, 0x00, 0x46
    };

    private OnBatteryLevelAvailableListener batteryLevelAvailableListener;
    private OnBatteryLevelChangeListener batteryLevelChangeListener;

    /**
     * Written into header byte 4 of every CCID command and incremented before each one. reset()
     * sets it to 0xFF, so the first command afterwards carries 0x00; as a byte it cycles every 256
     * commands. matchPendingCommand pairs replies with commands by this value.
     */
    private byte ccidSequence;
    /**
     * Holds the joined chunks of the incoming frame; reassembleFrame resets it at each first
     * chunk, and processResponseFrame reads it whole once the frame is complete.
     */
    private ByteArrayOutputStream responseBuffer = new
            ByteArrayOutputStream();

    /**
     * Chunks still expected for the frame being joined, where 0 means the next chunk starts a new
     * frame; lastFrameLength is the exact size the final chunk must have.
     */
    private int pendingFrames;
    private int lastFrameLength;

    /**
     * Private copy of the APDU being sent in pieces; apduOffset is the index of the next unsent
     * byte and apduRemaining the count still to send.
     */
    private byte[] apduBuffer; // APDU
    private int apduRemaining;
    private int apduOffset;


    /**
     * One of the ApduState values; transmitApdu sets it, handleCcidResponse advances it, and any
     * error reply returns it to STATE_IDLE.
     */
    private int apduState = ApduState.STATE_IDLE;
    /**
     * Gathers response payload across the replies received in STATE_SENDING_LAST until status 0x00
     * or 0x02 returns everything; transmitApdu empties it at the start of each APDU.
     */
    private ByteArrayOutputStream apduResponseBuffer = new
            ByteArrayOutputStream();

    /**
     * Construct a reader with default services and characteristics UUIDs.
     */
    public Acr1255uj1Reader() {
        super();

        // Both constructors set the same UUID fields and then call reset(), so queues start empty
        // and the first command sequence will be 0x00.
        serviceUuids = SERVICE_TABLE;
        batteryUuid = BATTERY_LEVEL_CHARACTERISTIC;
        responseUuid = VENDOR_CHARACTERISTIC_2;

        reset();
    }

    /**
     * Construct a reader and initialize it with a Bluetooth GATT object and
     * lists of GATT services and characteristics.
     *
     * @param gatt the Bluetooth GATT object obtained from
     *             BluetoothGattCallback.onServicesDiscovered.
     * @param services the list of Bluetooth GATT services obtained from
     *                 BluetoothGattCallback.onServicesDiscovered.
     */
    Acr1255uj1Reader(BluetoothGatt gatt,
                     List<BluetoothGattService> services) {
        super(gatt, services);

        // gatt and services go to the base constructor first; the UUID setup and reset() then
        // match the no-argument constructor.
        serviceUuids = SERVICE_TABLE;
        batteryUuid = BATTERY_LEVEL_CHARACTERISTIC;
        responseUuid = VENDOR_CHARACTERISTIC_2;

        reset();
    }

    @Override
    final void dispatchCharacteristic(
            BluetoothGattCharacteristic characteristic, int status) {
        UUID uuid;
        byte[] value;
        String valueStr;

        uuid = characteristic.getUuid();
        value = characteristic.getValue();
        // A null UUID or an empty value ends the call before any listener is called, so value[0]
        // below is always present.
        if (uuid == null || value == null || value.length <= 0) {
            return;
        }

        // The battery level is byte 0 read unsigned, so 0xFA reports 250 rather than -6, together
        // with the GATT status of the read.
        if (uuid.compareTo(BATTERY_LEVEL_CHARACTERISTIC) == 0) {
            // Battery level
            if (batteryLevelAvailableListener != null) {
                batteryLevelAvailableListener.onBatteryLevelAvailable(
                        reader, value[0] & 0xff, status);
            }

        } else if (uuid.compareTo(SYSTEM_ID_CHARACTERISTIC) == 0) {
            // System ID
            if (deviceInfoListener != null) {
                // System ID is passed as raw bytes under info ID 0x2A23, unlike the other
                // device-info values, which are decoded to text below.
                deviceInfoListener.onDeviceInfoAvailable(
                        reader,
                        0x2A23,
                        value,
                        status);
            }

        } else {
            // The remaining characteristics are decoded as UTF-8 text; valueStr stays empty if
            // decoding throws.
            valueStr = "";
            try {
                valueStr = new String(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Ignore
            }

            // Only UUIDs that mapUuidToInfoId knows (non-zero ID) reach the listener; any other
            // characteristic read is dropped without a callback.
            if (mapUuidToInfoId(uuid) != 0 && deviceInfoListener != null) {
                deviceInfoListener.onDeviceInfoAvailable(
                        reader, mapUuidToInfoId(uuid), valueStr, status);
            }
        }

    }

    @Override
    final void notifyEnableComplete() {
        // Notify the user the completion of the notification enablement.
        if (notificationEnabled || mBtQueue.size() == 0) {
            // Reached only when notificationEnabled is set or mBtQueue has drained; the completion
            // is always reported as GATT_SUCCESS.
            if (enableNotificationListener != null) {
                enableNotificationListener.onEnableNotificationComplete(
                        reader, BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    /**
     * Read the response from a transmitted command.
     *
     * @param response the received response.
     * @return <code>false</code> if the response is empty or the frame is not
     * complete yet; otherwise <code>true</code>.
     */
    @Override
    final boolean handleCommandResponse(byte[] response) {
        // A null or empty response returns false without touching the reassembly state in
        // pendingFrames or responseBuffer.
        if (response == null || response.length == 0) {
            return false;
        } else {
            return processResponseFrame(response);
        }
    }

    /**
     * Returns false while the frame is still incomplete and true as soon as reassembleFrame
     * reports it whole, whatever the later checks decide. A bad CRC, failed decryption, bad CCID
     * checksum or unmatched sequence only means that no listener is called.
     */
    private boolean processResponseFrame(byte[] response) {
        boolean success;
        byte[] frame;
        byte xorCrc;
        byte[] realMsg;
        boolean hasEncrypt;
        byte[] data = null;
        int length;
        int cardStatus;
        int statusCode;
        int status;
        int errorCode;
        CcidCommand msg;

        // Reassemble the received frames
        if (!reassembleFrame(response)) {
            return false;
        }

        success = true;

        // Get the message for processing
        finishResponse();
        frame = responseBuffer.toByteArray();

        // Check XOR CRC
        xorCrc = 0;
        // A frame needs more than 5 bytes, because the start byte, two length bytes, checksum and
        // end byte written by buildFrame take 5.
        if (frame != null && frame.length > 5) {

            // The XOR of index 1 up to just before the checksum (length bytes plus payload) must
            // equal the byte at length - 2. Example: 05 00 02 AA BB cs 0A needs cs = 00^02^AA^BB =
            // 0x13.
            for (int i = 1; i < frame.length - 2; i++) {
                xorCrc ^= frame[i];
            }

            if (xorCrc == frame[frame.length - 2]) {

                hasEncrypt = false;
                // Decryption follows sessionEstablished, the same flag sendFrame uses to decide
                // whether outgoing frames are encrypted.
                if (sessionEstablished) {
                    hasEncrypt = true;
                }

                if (hasEncrypt) {
                    // The payload lies between the 3-byte head and the 2-byte tail. With a session
                    // it must be a multiple of 16 bytes for AES/CBC/NoPadding; otherwise
                    // aesDecrypt throws and the frame is dropped while true is still returned.
                    realMsg = new byte[frame.length - 5];
                    System.arraycopy(frame, 3, realMsg, 0,
                            frame.length - 5);

                    try {
                        data = aesDecrypt(sessionKey, realMsg);
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                        return success;
                    }
                } else {
                    data = new byte[frame.length - 5];
                    System.arraycopy(frame, 3, data, 0,
                                     frame.length - 5);
                }

                // The data starts with the 7-byte header that buildCommand also writes: type, two
                // length bytes, slot, sequence, status, checksum. length is bytes 1 and 2 read
                // big-endian, so 01 04 gives 260.
                if (data != null && data.length >= 7) {
                    length  = data[1] & 0xff;
                    length = length << 8;
                    length += data[2] & 0xff;

                    // CCID response checker
                    // Extract the card status
                    cardStatus = 0;
                    // statusCode is byte 0 sign-extended to int; comparing it with (byte) casts
                    // keeps values such as 0x81 matching, since both sides become -127.
                    statusCode = data[0];
                    status = data[5];

                    // cardStatus comes from type and status. Type 0x81 maps status 0, 1 and 2 to
                    // 3, 2 and 1; type 0x50 maps 2 and 3 to 1 and 2; type 0x52 gives 255; anything
                    // else leaves 0.
                    if (statusCode == (byte) 0x81) {
                        if (status == 0) {
                            cardStatus = 3;
                        } else if (status == 1) {
                            cardStatus = 2;
                        } else if (status == 2) {
                            cardStatus = 1;
                        }
                    } else if (statusCode == (byte) 0x50) {
                        if (status == 2) {
                            cardStatus = 1;
                        } else if (status == 3) {
                            cardStatus = 2;
                        }
                    } else if (statusCode == (byte) 0x52) {
                        cardStatus = 255;
                    }

                    // Types 0x50 and 0x52 arrive without a request, so they go only to
                    // cardStatusChangeListener and skip both the CCID checksum and the sequence
                    // matching, leaving mCcidQueue as it is.
                    if (statusCode == (byte) 0x50
                            || statusCode == (byte) 0x52) {
                        if (cardStatusChangeListener != null) {
                            cardStatusChangeListener
                                    .onCardStatusChange(reader, cardStatus);
                        }
                    } else {
                        // Validate length and checksum
                        boolean checksumValid = false;
                        if (data != null && data.length >= 7) {
                            int checkLength;
                            checkLength  = data[1] & 0xff;
                            checkLength = checkLength << 8;
                            checkLength += data[2] & 0xff;
                            // checkLength is clamped to the bytes present, so an oversized
                            // declared length can't index past the array, and bytes beyond the
                            // declared length are left out. Example: 16 decrypted bytes declaring
                            // length 2 are checked over bytes 0-5 and 7-8, ignoring the 0xFF
                            // padding.
                            if (checkLength > data.length - 7) {
                                checkLength = data.length - 7;
                            }

                            // Byte 6 must equal the XOR of header bytes 0 to 5 and the first
                            // checkLength payload bytes, the same rule buildCommand applies when
                            // sending.
                            xorCrc = data[0];
                            for (int i = 1; i < 7 - 1; i++) {
                                xorCrc ^= data[i];
                            }

                            if (checkLength > 0) {
                                for (int i = 7;
                                     i < checkLength + 7; i++) {
                                    xorCrc ^= data[i];
                                }
                            }

                            if (xorCrc == data[6]) {
                                checksumValid = true;
                            }
                        }

                        // Only a reply with a valid checksum whose sequence matches a queued
                        // command reaches the listeners; matchPendingCommand also drops any older
                        // commands queued ahead of the match.
                        if (checksumValid) {
                            // Verify the CCID response
                            if (matchPendingCommand(data)) {
                                // Get the real data after checksum
                                // verification
                                if (length > 0 && data != null
                                        && data.length >= length + 7) {
                                    // The payload is cut to the declared length only if all of it
                                    // is present; a declared length of 0 or a short buffer makes
                                    // data null, and that null is what the listeners below
                                    // receive.
                                    byte[] responseData;
                                    responseData =
                                            new byte[length];
                                    System.arraycopy(data, 7,
                                                     responseData, 0, length);
                                    data = responseData;
                                } else {
                                    data = null;
                                }

                                // Extract the error code
                                if (statusCode == 0x51) {
                                    // For type 0x51, status 1 to 6 map to error codes 1, 1002, 3,
                                    // 6, 1005 and 1006, and any other status gives 1007.
                                    if (status == 1) {
                                        errorCode = 1;
                                    } else if (status == (byte) 0x02) {
                                        errorCode = 1002;
                                    } else if (status == (byte) 0x03) {
                                        errorCode = 3;
                                    } else if (status == (byte) 0x04) {
                                        errorCode = 6;
                                    } else if (status == (byte) 0x05) {
                                        errorCode = 1005;
                                    } else if (status == (byte) 0x06) {
                                        errorCode = 1006;
                                    } else {
                                        errorCode = 1007;
                                    }
                                } else if (((status >> 6) & 0x03) == 1) {
                                    // For other types, bits 6 and 7 of status decide: the value 1
                                    // (status 0x40, for example) gives 1007, while 0x00, 0x80 and
                                    // 0xC0 give 0. Sign extension does not matter because >> 6 &
                                    // 0x03 still isolates those two bits.
                                    errorCode = 1007;
                                } else {
                                    errorCode = 0;
                                }

                                // After matchPendingCommand, the head of mCcidQueue is the command
                                // this reply answers, and its message type picks the listener; it
                                // is only peeked here, not removed.
                                msg = mCcidQueue.peek();
                                if (msg != null) {
                                    switch (msg.getMessageType()) {
                                        case 0x63:
                                            // Power off
                                            if (powerOffListener != null) {
                                                powerOffListener.onCardPowerOffComplete(
                                                        this, errorCode);
                                            }
                                            break;
                                        case 0x65:
                                            // Card status
                                            if (cardStatusListener != null) {
                                                cardStatusListener.onCardStatusAvailable(
                                                        reader, cardStatus, errorCode);
                                            }
                                            break;
                                        case 0x62:
                                            // Power on
                                            if (atrListener != null) {
                                                atrListener.onAtrAvailable(this, data, errorCode);
                                            }
                                            break;
                                        case 0x6F:
                                            // APDU
                                            if (errorCode != 0) {
                                                // Any error ends the APDU exchange at once:
                                                // apduState returns to idle and the error goes to
                                                // apduResponseListener with whatever payload came
                                                // back.
                                                apduState = ApduState.STATE_IDLE;
                                                handleApduResponse(data, errorCode);
                                            } else {
                                                ApduResult apduResult;
                                                // Without an error, handleCcidResponse advances the
                                                // chained exchange. Intermediate steps return null
                                                // data and error 0 and stay silent; only a complete
                                                // response or a failure is passed on.
                                                apduResult = handleCcidResponse(data, (byte) status);
                                                if (apduResult.data == null) {
                                                    if (apduResult.error != 0) {
                                                        handleApduResponse(
                                                                apduResult.data,
                                                                apduResult.error);
                                                    }
                                                } else {
                                                    handleApduResponse(
                                                            apduResult.data,
                                                            apduResult.error);
                                                }
                                            }
                                            break;
                                        // While no session exists, escape replies may be
                                        // authentication steps; handleAuthOrEscapeResponse passes
                                        // everything it doesn't consume to escapeResponseListener.
                                        case 0x6B:
                                            // Escape
                                            handleAuthOrEscapeResponse(data, errorCode);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return success;
    }

    /**
     * Notify of the battery level change.
     *
     * @param batteryValue the battery level value.
     */
    @Override
    final void notifyBatteryLevel(int batteryValue) {
        if (batteryLevelChangeListener != null) {
            batteryLevelChangeListener.onBatteryLevelChange(
                    reader, batteryValue);
        }
    }

    /**
     * Called for a response that is not handled elsewhere. The response is
     * ignored.
     *
     * @param response the received response.
     */
    @Override
    final void onUnknownResponse(byte[] response) {
    }

    /**
     * Do authentication against the Bluetooth reader using
     * a 128-bit AES master key. This is an asynchronous call.
     *
     * @param masterKey the 128-bit AES master key.
     * @return <code>true</code> if the command is sent successfully;
     * otherwise <code>false</code>.
     */
    @Override
    public boolean authenticate(final byte[] masterKey) {
        // A null key or a key that isn't 16 bytes is rejected with an exception before any state
        // changes.
        if (masterKey == null) {
            throw new IllegalArgumentException(
                    "The master key is null.");
        } else if (masterKey.length != 16) {
            throw new IllegalArgumentException(
                    "The master key length is not equal to 16.");
        }

        // A non-zero authState means an exchange is already running or has finished, so false is
        // returned and the stored key is left as it is.
        synchronized (this) {
            if (authState != 0) {
                return false;
            }
        }

        // The key is copied byte by byte into the existing inherited masterKey array, which must
        // therefore hold at least 16 bytes.
        System.arraycopy(masterKey, 0, this.masterKey, 0, 16);

        return startAuthentication();
    }

    /**
     * Enable the notification of this Bluetooth reader. This is an
     * asynchronous call.
     *
     * @param enabled <code>true</code> to enable the notification;
     *                              <code>false</code> to disable the
     *                              notification.
     * @return <code>true</code> if the command is sent successfully;
     * otherwise <code>false</code>.
     */
    @Override
    public boolean enableNotification(boolean enabled) {
        boolean success = false;
        int i = 0;

        // While notificationRequested is set, calls return true without queuing anything, whatever
        // value enabled has.
        if (notificationRequested) {
            success = true;
        } else {
            notificationRequested = true;

            // If the notification state already matches, nothing is queued and false is returned.
            // Otherwise reset() clears both queues and the sequence, then one type-1 request is
            // queued per entry of notifyCharacteristics, which setupCharacteristics fills with
            // battery level first and vendor characteristic 2 second.
            if (notificationEnabled != enabled) {
                reset();

                notificationStep = 0;
                if (gatt != null) {
                    for (BluetoothGattCharacteristic c : notifyCharacteristics) {
                        // Enable or disable the notification of the characteristic
                        GattRequest request =
                                new GattRequest((byte) 1, c, enabled);
                        mBtQueue.add(request);
                        i++;
                    }
                    processQueue();
                    // After the loop, i equals the list size, so success holds whenever gatt is
                    // non-null.
                    if (i == notifyCharacteristics.size()) {
                        success = true;
                    }
                }
            }
        }

        return success;
    }

    /**
     * Get the battery level of this Bluetooth reader. This is an
     * asynchronous call.
     *
     * @return <code>true</code> if the command is sent successfully;
     * otherwise <code>false</code>.
     */
    public boolean getBatteryLevel() {
        boolean success = false;

        // Requires notifications to be enabled; it queues a type-0 read whose value comes back
        // through dispatchCharacteristic to batteryLevelAvailableListener.
        if (notificationEnabled) {
            // Read the characteristic
            GattRequest request =
                    new GattRequest(
                            (byte) 0,
                            batteryLevelCharacteristic);
            mBtQueue.add(request);
            processQueue();

            success = true;
        }

        return success;
    }

    /**
     * Get the card status information. This is an
     * asynchronous call.
     *
     * @return <code>true</code> if the command is sent successfully;
     * otherwise <code>false</code>.
     */
    @Override
    public boolean getCardStatus() {
        boolean success = false;

        if (notificationEnabled) {
            // Every CCID command follows this order: increment ccidSequence, queue a CcidCommand
            // with that sequence, then send. Queuing before sending means the entry is already in
            // mCcidQueue when matchPendingCommand looks for it.
            ++ccidSequence;

            // Send Get Slot Status
            CcidCommand ccidCommand = new CcidCommand(
                    (byte) 0x65,
                    (byte) 0x81,
                    ccidSequence);
            mCcidQueue.add(ccidCommand);

            success = sendFrame(buildCommand((byte) 0x65,
                    (byte) 0x00,
                    ccidSequence,
                    (byte) 0x00,
                    null));
        }

        return success;
    }

    /**
     * Get the device information of this Bluetooth reader. This is an
     * asynchronous call.
     *
     * @param infoId the device information ID.
     * @return <code>true</code> if the command is sent successfully;
     * otherwise <code>false</code>.
     */
    @Override
    public boolean getDeviceInfo(int infoId) {
        boolean success = false;
        BluetoothGattCharacteristic characteristic = null;

        // The manufacturer name (0x2A29) may be read before notifications are enabled, while every
        // other ID needs them. An unknown ID, or a characteristic setupCharacteristics did not
        // find, returns false.
        if (notificationEnabled
            || infoId == 0x2A29) {
            if (infoId == 0x2A23) {
                characteristic = systemIdCharacteristic;
            } else if (infoId == 0x2A24) {
                characteristic = modelNumberCharacteristic;
            } else if (infoId == 0x2A25) {
                characteristic = serialNumberCharacteristic;
            } else if (infoId == 0x2A26) {
                characteristic = firmwareRevisionCharacteristic;
            } else if (infoId == 0x2A27) {
                characteristic = hardwareRevisionCharacteristic;
            } else if (infoId == 0x2A29) {
                characteristic = manufacturerNameCharacteristic;
            }

            if (characteristic != null) {
                // Read the characteristic
                GattRequest request =
                        new GattRequest(
                                (byte) 0,
                                characteristic);
                mBtQueue.add(request);
                processQueue();

                success = true;
            }
        }

        return success;
    }

    /**
     * Power off the card. This is an asynchronous call.
     *
     * @return <code>true</code> if the command is sent successfully;
     * otherwise <code>false</code>.
     */
    @Override
    public boolean powerOffCard() {
        boolean success = false;

        if (notificationEnabled) {
            // Uses the same sequence, queue and send order as getCardStatus with type 0x63;
            // processResponseFrame routes the reply to powerOffListener.
            ++ccidSequence;

            // ICC Power Off
            CcidCommand ccidCommand = new CcidCommand(
                    (byte) 0x63,
                    (byte) 0x81,
                    ccidSequence);
            mCcidQueue.add(ccidCommand);

            success = sendFrame(buildCommand((byte) 0x63,
                    (byte) 0x00,
                    ccidSequence,
                    (byte) 0x00,
                    null));
        }

        return success;
    }

    /**
     * Power on the card. This is an asynchronous call.
     *
     * @return <code>true</code> if the command is sent successfully;
     * otherwise <code>false</code>.
     */
    @Override
    public boolean powerOnCard() {
        boolean success = false;

        if (notificationEnabled) {
            // Uses the same sequence, queue and send order with type 0x62; the reply payload, or
            // null if there is none, goes to atrListener.
            ++ccidSequence;

            // ICC Power On
            CcidCommand ccidCommand = new CcidCommand(
                    (byte) 0x62,
                    (byte) 0x80,
                    ccidSequence);
            mCcidQueue.add(ccidCommand);

            success = sendFrame(buildCommand((byte) 0x62,
                    (byte) 0x00,
                    ccidSequence,
                    (byte) 0x00,
                    null));
        }

        return success;
    }

    /**
     * Set the callback to be invoked when the reader responses to the battery
     * level is requested.
     *
     * @param listener the callback to set.
     */
    public void setOnBatteryLevelAvailableListener(
            OnBatteryLevelAvailableListener listener) {
        batteryLevelAvailableListener = listener;
    }

    /**
     * Set the callback to be invoked when the battery level changes.
     *
     * @param listener the callback to set.
     */
    public void setOnBatteryLevelChangeListener(
            OnBatteryLevelChangeListener listener) {
        batteryLevelChangeListener = listener;
    }

    /**
     * Send a Transmit Command. This is an asynchronous call.
     *
     * @param apdu the APDU to be sent.
     * @return <code>true</code> if the command is sent successfully;
     * otherwise <code>false</code>.
     */
    @Override
    public boolean transmitApdu(byte[] apdu) {
        boolean success;
        byte mask;
        int sendLength;

        success = false;

        if (apdu == null) {
            throw new IllegalArgumentException(
                    "The APDU is null.");
        }
        if (apdu.length == 0) {
            throw new IllegalArgumentException(
                    "The APDU length is equal to zero.");
        }

        if (notificationEnabled) {
            ++ccidSequence;

            // Insert the CCID message command
            CcidCommand ccidCommand = new CcidCommand(
                    (byte) 0x6F,
                    (byte) 0x80,
                    ccidSequence);
            mCcidQueue.add(ccidCommand);

            // Save the APDU command
            apduBuffer = apdu.clone();
            apduRemaining = apdu.length;
            apduOffset = 0;
            apduResponseBuffer.reset();

            // Send the CCID commands
            mask = 0;
            // An APDU longer than 256 bytes is sent in pieces. The first piece is 256 bytes with
            // mask 1 in header byte 5 and state SENDING_CHAINED. Example: 600 bytes go as 256
            // (mask 1), 256 (mask 3) and 88 (mask 2); a shorter APDU goes whole with mask 0.
            if (apduRemaining > 256) {
                mask = 1;
                sendLength = 256;
                apduState = ApduState.STATE_SENDING_CHAINED;
            } else {
                sendLength = apduRemaining;
                apduState = ApduState.STATE_SENDING_LAST;
            }

            byte[] ccidData = buildCommand(
                    (byte) 0x6F,
                    (byte) 0x00,
                    ccidSequence,
                    mask,
                    apdu,
                    0,
                    sendLength);

            // The counters move past the piece just queued, so the next piece starts at
            // apduOffset; for 600 bytes they become 344 remaining at offset 256.
            success = sendFrame(ccidData);
            apduRemaining -= sendLength;
            apduOffset += sendLength;
        }

        return success;
    }

    /**
     * Send a escape command. This is an asynchronous call.
     *
     * @param escapeCommand the escape command to be sent.
     * @return <code>true</code> if the command is sent successfully;
     * otherwise <code>false</code>.
     */
    @Override
    public boolean transmitEscapeCommand(byte[] escapeCommand) {
        boolean success = false;

        if (escapeCommand == null) {
            throw new IllegalArgumentException(
                    "The escape command is null.");
        }
        if (escapeCommand.length == 0) {
            throw new IllegalArgumentException(
                    "The escape command length is equal to zero.");
        }

        if (notificationEnabled) {
            // The caller's bytes become the payload after the 7-byte header; both authentication
            // messages travel this way, so authentication also needs notifications to be enabled.
            ++ccidSequence;

            // Insert Escape command
            CcidCommand ccidCommand = new CcidCommand(
                    (byte) 0x6B,
                    (byte) 0x83,
                    ccidSequence);
            mCcidQueue.add(ccidCommand);

            // Send to peripheral
            byte[] ccidData = buildCommand((byte) 0x6B,
                    (byte) 0x00,
                    ccidSequence,
                    (byte) 0x00,
                    escapeCommand);
            success = sendFrame(ccidData);
        }

        return success;
    }

    /**
     * Reset this Bluetooth reader.
     */
    @Override
    final void reset() {
        // Reset the busy flag
        synchronized (this) {
            // The busy flag is cleared under this object's lock; ccidSequence is then set to 0xFF
            // so the next command's increment yields 0x00.
            mReaderBusy = false;
        }

        // Reset the command and response queue
        if (mCcidQueue != null) {
            // The null checks let reset() run even when the inherited queues have not been
            // created; clearing them drops any pending CCID matches and GATT requests.
            mCcidQueue.clear();
        }
        if (mBtQueue != null) {
            mBtQueue.clear();
        }

        // Reset the CCID sequence number
        ccidSequence = (byte) 0xFF;
    }

    /**
     * Map the service or characteristic UUID to the corresponding information
     * ID.
     *
     * @param serviceOrCharacteristicUuid the service or characteristic UUID to
     *                                    be mapped.
     * @return the corresponding information ID or 0 (not found).
     */
    @Override
    final int mapUuidToInfoId(UUID serviceOrCharacteristicUuid) {
        int infoId;

        // The IDs are the 16-bit short forms of the device-information UUIDs; battery and vendor
        // UUIDs give 0, which dispatchCharacteristic treats as not reportable.
        if (serviceOrCharacteristicUuid.compareTo(SYSTEM_ID_CHARACTERISTIC) == 0) {
            infoId = 0x2A23;
        } else if (serviceOrCharacteristicUuid.compareTo(MODEL_NUMBER_CHARACTERISTIC) == 0) {
            infoId = 0x2A24;
        } else if (serviceOrCharacteristicUuid.compareTo(SERIAL_NUMBER_CHARACTERISTIC) == 0) {
            infoId = 0x2A25;
        } else if (serviceOrCharacteristicUuid.compareTo(FIRMWARE_REVISION_CHARACTERISTIC) == 0) {
            infoId = 0x2A26;
        } else if (serviceOrCharacteristicUuid.compareTo(HARDWARE_REVISION_CHARACTERISTIC) == 0) {
            infoId = 0x2A27;
        } else if (serviceOrCharacteristicUuid.compareTo(MANUFACTURER_NAME_CHARACTERISTIC) == 0) {
            infoId = 0x2A29;
        } else {
            infoId = 0;
        }

        return infoId;
    }

    /**
     * Finish the APDU response.
     *
     * @param responseApdu the response APDU.
     * @param errorCode the error code.
     * @return <code>true</code> if a listener was notified; otherwise
     * <code>false</code>.
     */
    @Override
    final boolean handleApduResponse(byte[] responseApdu, int errorCode) {
        boolean ret = false;

        // Notify the response APDU
        if (apduResponseListener != null) {
            // Returns true only when a listener exists; the callers in this file don't use the
            // result.
            apduResponseListener.onResponseApduAvailable(
                    this, responseApdu, errorCode);
            ret = true;
        }

        return ret;
    }

    /**
     * Finish the authentication or escape response.
     *
     * @param response the response data.
     * @param errorCode the error code.
     * @return <code>true</code> if the escape response listener was notified;
     * otherwise <code>false</code>.
     */
    @Override
    final boolean handleAuthOrEscapeResponse(byte[] response, int errorCode) {
        boolean ret = false;

        // Before a session exists, a reply shorter than 3 bytes fails authentication: authState
        // goes back to 0 and the listener gets status 8.
        if (!sessionEstablished) {
            if (response == null || response.length < 3) {
                synchronized (this) {
                    authState = 0;
                }

                if (authenticationListener != null) {
                    authenticationListener.onAuthenticationComplete(this, 8);
                }

                return ret;
            }

            // A reply starting with 0xE1 that has 0x45 in byte 3 answers AUTH_REQUEST_COMMAND, and
            // one with 0x46 answers AUTH_RESPONSE_COMMAND; any other reply falls through to
            // escapeResponseListener.
            if (response[0] == (byte) 0xE1) {
                if (response[3] == 0x45) {
                    byte[] responseData = new byte[16];
                    synchronized (this) {
                        // A step reply arriving in the wrong authState returns without a callback,
                        // for example a 0x45 reply after authState has already moved to 2.
                        if (authState != 1) {
                            return ret;
                        }
                    }

                    // Bytes 5 to 20 hold the reader's encrypted random; decrypted with the master
                    // key they become randomA, and sendAuthResponse takes the next step. Fewer
                    // than 21 bytes fails with status 8.
                    if (response.length >= 21) {
                        System.arraycopy(response, 5, responseData, 0, 16);

                        try {
                            randomA = aesDecrypt(masterKey, responseData);
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();
                            sessionEstablished = false;
                            synchronized (this) {
                                authState = 0;
                            }
                            if (authenticationListener != null) {
                                authenticationListener.onAuthenticationComplete(this, 8);
                            }

                            return ret;
                        }

                        sendAuthResponse();
                        return ret;
                    }

                    sessionEstablished = false;
                    synchronized (this) {
                        authState = 0;
                    }
                    if (authenticationListener != null) {
                        authenticationListener.onAuthenticationComplete(this, 8);
                    }

                    return ret;
                }

                if (response[3] == 0x46) {
                    byte[] responseData = new byte[16];
                    synchronized (this) {
                        if (authState != 2) {
                            return ret;
                        }
                    }

                    // The 16 bytes at offset 5, decrypted with the master key, must equal the
                    // randomB that sendAuthResponse generated; only then is the session accepted.
                    if (response.length >= 21) {
                        System.arraycopy(response, 5, responseData, 0, 16);

                        byte[] decRndData;
                        try {
                            decRndData = aesDecrypt(masterKey, responseData);
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();
                            sessionEstablished = false;
                            synchronized (this) {
                                authState = 0;
                            }
                            if (authenticationListener != null) {
                                authenticationListener.onAuthenticationComplete(this, 8);
                            }

                            return ret;
                        }

                        // sessionKey becomes the first 8 bytes of randomA followed by the first 8
                        // of randomB. authState stays 2 on success, so authenticate returns false
                        // while it remains there.
                        sessionEstablished = Arrays.equals(randomB, decRndData);
                        if (!sessionEstablished) {
                            synchronized (this) {
                                authState = 0;
                            }
                        } else {
                            System.arraycopy(randomA, 0, sessionKey, 0, 8);

                            System.arraycopy(randomB, 0, sessionKey, 8, 8);
                        }

                        // Status 0 reports success and 8 any failure, the same code used on every
                        // other authentication failure path in this file.
                        if (authenticationListener != null) {
                            authenticationListener.onAuthenticationComplete(this,
                                sessionEstablished ? 0 : 8);
                        }

                        return ret;
                    }

                    sessionEstablished = false;
                    synchronized (this) {
                        authState = 0;
                    }
                    if (authenticationListener != null) {
                        authenticationListener.onAuthenticationComplete(this, 8);
                    }

                    return ret;
                }
            }
        }

        // Escape replies not consumed above, including every escape reply once sessionEstablished
        // is set, go to escapeResponseListener with the error code.
        if (escapeResponseListener != null) {
            escapeResponseListener.onEscapeResponseAvailable(
                    this, response, errorCode);
            ret = true;
        }

        return ret;
    }

    /**
     * Initialize the reader with a list of GATT services.
     *
     * @param services the list of Bluetooth GATT services obtained from
     *                 BluetoothGattCallback.onServicesDiscovered.
     */
    @Override
    void setupCharacteristics(List<BluetoothGattService> services) {
        BluetoothGattService bluetoothGattService;

        // Services are fetched through gatt.getService, so the list only has to be non-null; a
        // service missing from the device leaves its characteristic fields unchanged.
        if (services != null && gatt != null) {
            // Vendor defined
            bluetoothGattService =
                    gatt.getService(VENDOR_SERVICE);
            if (bluetoothGattService != null) {
                vendorCharacteristic1 =
                        bluetoothGattService.getCharacteristic(VENDOR_CHARACTERISTIC_1);
                vendorCharacteristic2 =
                        bluetoothGattService.getCharacteristic(VENDOR_CHARACTERISTIC_2);
                responseUuid = VENDOR_CHARACTERISTIC_2;
            }

            // Battery Service
            bluetoothGattService =
                    gatt.getService(BATTERY_SERVICE);
            if (bluetoothGattService != null) {
                batteryLevelCharacteristic =
                        bluetoothGattService
                                .getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC);
                batteryUuid = BATTERY_LEVEL_CHARACTERISTIC;
            }

            // Device Information Service
            bluetoothGattService =
                    gatt.getService(DEVICE_INFO_SERVICE);
            if (bluetoothGattService != null) {
                systemIdCharacteristic = bluetoothGattService
                        .getCharacteristic(SYSTEM_ID_CHARACTERISTIC);
                modelNumberCharacteristic = bluetoothGattService
                        .getCharacteristic(MODEL_NUMBER_CHARACTERISTIC);
                serialNumberCharacteristic = bluetoothGattService
                        .getCharacteristic(SERIAL_NUMBER_CHARACTERISTIC);
                firmwareRevisionCharacteristic = bluetoothGattService
                        .getCharacteristic(FIRMWARE_REVISION_CHARACTERISTIC);
                hardwareRevisionCharacteristic = bluetoothGattService
                        .getCharacteristic(HARDWARE_REVISION_CHARACTERISTIC);
                manufacturerNameCharacteristic = bluetoothGattService
                        .getCharacteristic(MANUFACTURER_NAME_CHARACTERISTIC);
            }

            // The list is filled only when it is empty, so repeated setup adds no duplicates; the
            // order (battery level, then vendor characteristic 2) is the order in which
            // enableNotification queues its requests.
            if (notifyCharacteristics != null
                && notifyCharacteristics.size() == 0) {
                if (batteryLevelCharacteristic != null) {
                    notifyCharacteristics.add(batteryLevelCharacteristic);
                }

                if (vendorCharacteristic2 != null) {
                    notifyCharacteristics.add(vendorCharacteristic2);
                }
            }
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Internal functions">
    private byte[] buildCommand(byte msgType, byte slot, byte sequence,
            byte bwi, byte[] commands) {
        // Sends the whole array as payload, or builds a header-only command when commands is null.
        return buildCommand(msgType, (byte) 0x00, sequence, (byte) 0x00,
                commands, 0, commands == null ? 0 : commands.length);
    }

    private byte[] buildCommand(byte msgType, byte slot, byte sequence,
            byte bwi, byte[] commands, int start, int length) {
        final byte NUL = 0x00;

        // Header layout: byte 0 type, bytes 1-2 big-endian payload length, 3 slot, 4 sequence, 5
        // bwi (the chaining mask for APDU pieces), 6 XOR checksum.
        final int HEADER_LEN = 7;

        int messageLength = 0;

        if (commands != null && length > 0) {
            messageLength = length + HEADER_LEN;
        } else {
            messageLength = HEADER_LEN;
        }

        byte[] commandMessage = new byte[messageLength];

        commandMessage[0] = msgType;
        // The length is written as given; callers that pass null commands also pass length 0,
        // which keeps it consistent with the missing payload.
        commandMessage[1] = (byte) (length >> 8);
        commandMessage[2] = (byte) length;

        commandMessage[3] = slot;
        commandMessage[4] = sequence;
        commandMessage[5] = bwi;
        commandMessage[6] = NUL;

        // Checksum over the header
        for (int i = 0; i < HEADER_LEN - 1; i++) {
            // The checksum is the XOR of header bytes 0-5 and then of every payload byte. Example:
            // type 0x65, length 0, slot 0, sequence 0x01 and bwi 0 give 0x65 ^ 0x01 = 0x64.
            commandMessage[6] ^= commandMessage[i];
        }

        if (commands != null && length > 0) {
            for (int i = 0; i < length; i++) {
                commandMessage[6] ^= commands[i + start];
            }
            System.arraycopy(commands, start,
                    commandMessage, 7, length);
        }

        return commandMessage;
    }

    private byte[] buildFrame(byte[] msg, boolean hasSession) {
        byte[] dataFrame = null;

        // A null or empty message yields null, which sendFrame reports as false.
        if (msg != null && msg.length > 0) {
            byte[] realMsg = null;
            int leng = msg.length;

            // If session established then encrypt the message
            if (hasSession) {
                try {
                    // Add padding
                    if (msg.length % 16 != 0) {
                        int add = msg.length % 16;
                        leng = 16 - add + msg.length;
                        realMsg = new byte[leng];

                        // Padding must be 0xff
                        Arrays.fill(realMsg, (byte) 0xFF);
                        System.arraycopy(msg, 0, realMsg, 0, msg.length);
                    } else {
                        realMsg = msg;
                    }

                    // Perform encryption
                    SecretKeySpec skeyspec = new SecretKeySpec(sessionKey, "AES");
                    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, skeyspec,
                            new IvParameterSpec(new byte[16]));
                    realMsg = cipher.doFinal(realMsg);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                // Session is not established, use the original message
                realMsg = msg;
            }

            // Frame layout: 0x05, two-byte big-endian payload length, payload, XOR checksum, 0x0A.
            // That is 5 bytes of overhead, so a 16-byte payload makes 21 bytes; reassembleFrame
            // adds the same 5 to the length it reads.
            dataFrame = new byte[leng + 5];
            dataFrame[0] = 0x05;
            dataFrame[1] = (byte) (leng >> 8);
            dataFrame[2] = (byte) leng;

            System.arraycopy(realMsg, 0, dataFrame, 3, realMsg.length);

            // xorChecksum covers indexes 1 through realMsg.length + 2, which are both length bytes
            // and the whole payload.
            byte checksum = xorChecksum(dataFrame, 1, realMsg.length + 2);

            dataFrame[dataFrame.length - 2] = checksum;
            dataFrame[dataFrame.length - 1] = 0x0a;
        }

        return dataFrame;
    }

    private boolean sendFrame(byte[] apduCommand) {
        boolean success = false;

        if (apduCommand != null && apduCommand.length > 0) {
            // Encryption depends on sessionEstablished at send time, so escapes sent during
            // authentication, while the flag is false, go in clear.
            byte[] dataFrame = buildFrame(apduCommand, sessionEstablished);
            if (dataFrame != null && dataFrame.length != 0) {
                // Write the frame to the reader
                GattRequest request = new GattRequest(
                        (byte) 2, dataFrame);
                mBtQueue.add(request);
                processQueue();

                success = true;
            }
        }

        return success;
    }

    private boolean startAuthentication() {
        boolean success = true;

        synchronized (this) {
            // Moves authState from 0 to 1 and sends the request under the lock, so two callers
            // can't both start; the 0x45 reply is accepted only in state 1.
            if (authState == 0) {
                authState = 1;
                // RN request
                success = transmitEscapeCommand(AUTH_REQUEST_COMMAND);
                if (!success) {
                    // Nothing was sent, so a later call may start again.
                    authState = 0;
                }
            }
        }

        return success;
    }

    private boolean sendAuthResponse() {
        boolean success = false;
        // randomB is filled with fresh random bytes on each run and kept for comparison with the
        // reader's final reply.
        SecureRandom random = new SecureRandom();
        byte[] respCmd = new byte[37];
        byte[] srcData = new byte[32];
        byte[] encData;

        // Generate the random number B
        random.nextBytes(randomB);

        // Build the authentication response command
        System.arraycopy(AUTH_RESPONSE_COMMAND, 0,
                respCmd, 0, 5);
        // srcData is randomB followed by randomA, 32 bytes. aesDecrypt turns it under the master
        // key (AES/CBC, zero IV, decrypt direction) into the 32 bytes placed after the 5-byte
        // command head, giving the 37-byte respCmd.
        System.arraycopy(randomB, 0,
                srcData, 0, randomB.length);
        System.arraycopy(randomA, 0,
                srcData, randomB.length, randomA.length);

        try {
            encData = aesDecrypt(masterKey, srcData);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            sessionEstablished = false;
            synchronized (this) {
                authState = 0;
            }
            if (authenticationListener != null) {
                authenticationListener.onAuthenticationComplete(this, 8);
            }

            return success;
        }

        System.arraycopy(encData, 0, respCmd, 5, encData.length);

        // authState becomes 2 before sending, under the same lock the state checks use, so the
        // 0x46 reply is accepted whenever it arrives.
        synchronized (this) {
            authState = 2;
            success = transmitEscapeCommand(respCmd);
        }

        return success;
    }

    /**
     * Uses AES/CBC without padding and a 16-byte zero IV. The input must be a multiple of 16 bytes
     * or doFinal throws a GeneralSecurityException subtype, which every caller turns into a
     * failure path.
     */
    private static byte[] aesDecrypt(byte[] key, byte[] encrypted)
        throws GeneralSecurityException {
        SecretKeySpec skeyspec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeyspec,
                new IvParameterSpec(new byte[16]));
        return cipher.doFinal(encrypted);
    }

    /**
     * XORs data[1] through data[length] and returns the result as a byte; buildFrame passes
     * payload length + 2 so that both length bytes are included.
     */
    private static byte xorChecksum(byte[] data, int start, int length) {
        int temp = 0x00;

        for (int i = 1; i < length + 1; i++) {
            temp ^= data[i];
        }
        return (byte) temp;
    }

    private boolean matchPendingCommand(byte[] response) {
        CcidCommand ccidCommand;
        boolean success = false;
        int size = mCcidQueue.size();
        byte sequence;

        if (response == null || response.length < 4) {
            return false;
        }
        // The sequence is header byte 4. Commands ahead of the match are removed and the match
        // stays at the head for processResponseFrame's peek. Example: with sequences 3, 4, 5
        // queued, reply 4 drops 3. With no match every entry is polled and false is returned.
        sequence = response[4];
        // Drop the pending commands until the matching sequence number
        for (int i = 0; i < size; i++) {
            ccidCommand = mCcidQueue.peek();
            if (ccidCommand == null) {
                break;
            }
            if (ccidCommand.getSequence() == sequence) {
                success = true;
                break;
            } else {
                mCcidQueue.poll();
            }
        }

        return success;
    }

    private boolean reassembleFrame(byte[] response) {
        int frameLength;

        // Data arrives in chunks of at most 20 bytes, and the first chunk's length bytes give the
        // total frame size (payload plus 5); a first chunk of 2 bytes or fewer is ignored.
        if (pendingFrames == 0) {
            if (response.length > 2) {
                frameLength = (response[1] & 0xFF) << 8;
                frameLength |= response[2] & 0xFF;
                frameLength += 3 + 2;
                // Example: length 30 gives 35 bytes, so the last chunk is 15 and pendingFrames is
                // 2. Length 15 gives exactly 20, which is one chunk and completes at once; a
                // remainder of 0 is turned into 20.
                lastFrameLength = frameLength % 20;
                if (lastFrameLength == 0) {
                    lastFrameLength = 20;
                }

                pendingFrames = frameLength / 20;
                if (lastFrameLength != 20) {
                    ++pendingFrames;
                }

                // The buffer is cleared only here, when a new frame begins, so leftover bytes of
                // an abandoned frame disappear at the next first chunk.
                responseBuffer.reset();
                try {
                    responseBuffer.write(response);
                } catch (IOException e) {
                    // Do nothing
                }

                // pendingFrames now counts the chunks still expected after the one just stored.
                if (pendingFrames == 1) {
                    pendingFrames = 0;
                    return true;
                }
                if (pendingFrames > 1) {
                    --pendingFrames;
                }
                return false;
            }
        } else if (pendingFrames == 1) {
            pendingFrames = 0;
            // The final chunk must be exactly lastFrameLength; any other size drops the frame, and
            // the next chunk is read as the start of a new one.
            if (response.length == lastFrameLength) {
                try {
                    responseBuffer.write(response);
                } catch (IOException e) {
                    // Do nothing
                }
                return true;
            }
        } else if (pendingFrames > 1) {
            // Middle chunks must be a full 20 bytes; otherwise pendingFrames drops to 0 and the
            // frame is abandoned.
            if (response.length == 20) {
                --pendingFrames;
                try {
                    responseBuffer.write(response);
                } catch (IOException e) {
                    // Do nothing
                }
                return false;
            }
            pendingFrames = 0;
        }

        return false;
    }

    private ApduResult handleCcidResponse(
            byte[] response, byte statusCode) {
        byte mask;
        int sendLength;
        CcidCommand msg;
        ApduResult apduResult;

        apduResult = new ApduResult();

        switch (apduState) {
            case ApduState.STATE_SENDING_CHAINED:
                // In chained sending, only status 0x10 lets the next piece go; any other status
                // ends the exchange with error 1007.
                if (statusCode != (byte) 0x10) {
                    apduState = ApduState.STATE_IDLE;
                    apduResult.error = 1007;
                } else {
                    ++ccidSequence;

                    // Send the next command
                    msg = new CcidCommand((byte) 0x6F,
                        (byte) 0x80,
                        ccidSequence);
                    mCcidQueue.add(msg);

                    // Mask 3 marks a middle piece with more to follow and mask 2 the final piece,
                    // after which the state is SENDING_LAST and the replies carry the response.
                    mask = 2;
                    if (apduRemaining > 256) {
                        mask = 3;
                        sendLength = 256;
                    } else {
                        sendLength = apduRemaining;
                        apduState = ApduState.STATE_SENDING_LAST;
                    }

                    sendFrame(buildCommand((byte) 0x6F,
                        (byte) 0x00,
                        ccidSequence,
                        mask,
                        apduBuffer,
                        apduOffset,
                        sendLength));

                    apduRemaining -= sendLength;
                    apduOffset += sendLength;
                }
                break;
            case ApduState.STATE_SENDING_LAST:
                // Each reply in SENDING_LAST appends its payload to apduResponseBuffer, which
                // transmitApdu emptied at the start.
                if (response != null && response.length > 0) {
                    try {
                        apduResponseBuffer.write(response);
                    } catch (IOException e) {
                        // Do nothing
                    }
                }

                // Status 0x01, 0x03 or 0x10 asks for the next part with an empty 0x6F command
                // carrying 0x10 in header byte 5, and no result is returned yet. Status 0x00 or
                // 0x02 returns everything gathered; any other status returns error 1007.
                switch (statusCode) {
                    case 0x01:
                    case 0x03:
                    case 0x10:
                        ++ccidSequence;

                        // Request the next part of the response
                        msg = new CcidCommand((byte) 0x6F,
                            (byte) 0x80,
                            ccidSequence);
                        mCcidQueue.add(msg);

                        sendFrame(buildCommand((byte) 0x6F,
                            (byte) 0x00,
                            ccidSequence,
                            (byte) 0x10,
                            null,
                            0,
                            0));
                        break;
                    case 0x00:
                    case 0x02:
                        apduResult.data = apduResponseBuffer.toByteArray();
                        apduState = ApduState.STATE_IDLE;
                        break;
                    default:
                        apduResult.error = 1007;
                        apduState = ApduState.STATE_IDLE;
                        break;
                }
                break;
            // With no APDU in progress, a 0x6F reply yields an empty result, so
            // processResponseFrame passes nothing on.
            case ApduState.STATE_IDLE:
            default:
                break;
        }

        return apduResult;
    }
    // </editor-fold>

    static final class ApduState {

        /**
         * Plain int constants used by apduState; values() returns a copy so callers can't change
         * stateValues.
         */
        public final static int STATE_IDLE = 1;
        public final static int STATE_SENDING_CHAINED = 2;
        public final static int STATE_SENDING_LAST = 3;

        private final static int[] stateValues = {STATE_IDLE,
                STATE_SENDING_CHAINED, STATE_SENDING_LAST};

        public static int[] values() {
            return stateValues.clone();
        }

    }

    class ApduResult {

        /**
         * Null data with error 0 marks an intermediate step with nothing to report; non-null data
         * is a complete response, and error 1007 a failure.
         */
        public byte[] data;
        public int error;

    }

}
