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

/**
 * This class represents an ACR3901U-S1 Bluetooth reader.
 */
public class Acr3901us1Reader extends BluetoothReader {

    private static final String TAG = Acr3901us1Reader.class.getSimpleName();

    // UUIDs for the device information service.
    private static UUID DEVICE_INFO_SERVICE_UUID =
            UUID.fromString("AE44180A-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID MODEL_NUMBER_UUID =
            UUID.fromString("AE442A24-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID SERIAL_NUMBER_UUID =
            UUID.fromString("AE442A25-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID FIRMWARE_REVISION_UUID =
            UUID.fromString("AE442A26-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID MANUFACTURER_NAME_UUID =
            UUID.fromString("AE442A29-6E87-DF33-ADB8-51DFD29BE725");

    // UUID for the battery service.
    private static UUID BATTERY_SERVICE_UUID =
            UUID.fromString("AE44180F-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID BATTERY_LEVEL_UUID =
            UUID.fromString("AE442A19-6E87-DF33-ADB8-51DFD29BE725");

    // UUID for the custom smart card IO service.
    private static UUID CARD_SERVICE_UUID =
            UUID.fromString("AE448001-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID CARD_STATUS_UUID =
            UUID.fromString("AE448002-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID CARD_COMMAND_UUID =
            UUID.fromString("AE448003-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID CARD_RESPONSE_UUID =
            UUID.fromString("AE448004-6E87-DF33-ADB8-51DFD29BE725");

    // List of all of the supported services and characteristics.
    private static final UUID[][] ALL_CHARACTERISTIC_UUIDS = {
            {
                    DEVICE_INFO_SERVICE_UUID,
                    MODEL_NUMBER_UUID,
                    SERIAL_NUMBER_UUID,
                    FIRMWARE_REVISION_UUID,
                    MANUFACTURER_NAME_UUID
            }, {
            BATTERY_SERVICE_UUID,
            BATTERY_LEVEL_UUID
    }, {
            CARD_SERVICE_UUID,
            CARD_STATUS_UUID,
            CARD_COMMAND_UUID,
            CARD_RESPONSE_UUID
    }
    };

    // Frame references
    private static final byte[] CARD_INSERTED_FRAME = new byte[] { 0x50, 0x02 };
    private static final byte[] CARD_REMOVED_FRAME = new byte[] { 0x50, 0x03 };
    private static final byte[] CARD_ABSENT_FRAME = new byte[] { 0x50, 0x04 };

    // Serial number value meaning that no serial number is assigned
    private static final byte[] NO_SERIAL_NUMBER = new byte[] {
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };

    private ByteArrayOutputStream receiveBuffer =
            new ByteArrayOutputStream();
    private int remainingFrames;
    private int lastFrameLength;

    private byte[] masterKey = new byte[16];
    private byte[] sessionKey = new byte[16];
    private boolean secureChannelEstablished;
    private int authState = AuthState.IDLE;
    private byte[] readerChallenge = new byte[16];
    private byte[] cardChallenge = new byte[16];

    // Card absent flag
    private boolean cardAbsent;

    // Bonding in progress flag
    private boolean bonding;

    /**
     * This listener is designed for the app being able to receive battery
     * status asynchronously.
     */
    private OnBatteryStatusAvailableListener batteryStatusAvailableListener;
    private OnBatteryStatusChangeListener batteryStatusChangeListener;

    /**
     * This interface defines the battery status available event for the app
     * when it receives a battery status from the Bluetooth device.
     */
    public interface OnBatteryStatusAvailableListener {

        /**
         * Indicates that the battery status is available.
         *
         * @param bluetoothReader the Bluetooth reader object.
         * @param batteryStatus   the battery status.
         * @param errorCode       the error code.
         */
        public void onBatteryStatusAvailable(
                BluetoothReader bluetoothReader, int batteryStatus, int errorCode);

    }

    /**
     * This interface defines the battery status change event for the app when
     * it receives a battery status change from the Bluetooth device.
     */
    public interface OnBatteryStatusChangeListener {

        /**
         * Indicates that the battery status is changed.
         *
         * @param bluetoothReader the Bluetooth reader object.
         * @param batteryStatus   the battery status.
         */
        public void onBatteryStatusChange(
                BluetoothReader bluetoothReader, int batteryStatus);

    }

    /**
     * Instantiation of a <code>Acr3901us1Reader</code> object.
     */
    public Acr3901us1Reader() {

        // Device-specific constants
        serviceUuids = ALL_CHARACTERISTIC_UUIDS;
        batteryUuid = BATTERY_LEVEL_UUID;
        responseUuid = CARD_RESPONSE_UUID;
        mStatusUuid = CARD_STATUS_UUID;

        reset();
    }

    /**
     * Instantiation of a <code>Acr3901us1Reader</code> object.
     *
     * @param gatt     the GATT connection.
     * @param services the discovered services.
     */
    Acr3901us1Reader(BluetoothGatt gatt, List<BluetoothGattService> services) {
        super(gatt, services);

        // Device-specific constants
        serviceUuids = ALL_CHARACTERISTIC_UUIDS;
        batteryUuid = BATTERY_LEVEL_UUID;
        responseUuid = CARD_RESPONSE_UUID;
        mStatusUuid = CARD_STATUS_UUID;

        reset();
    }

    /**
     * Handles characteristic read/notification.
     *
     * @param characteristic the characteristic for the read/notification.
     * @param errorCode      the error code for the read/notification.
     */
    @Override
    final void dispatchCharacteristic(
            BluetoothGattCharacteristic characteristic, int errorCode) {
        // Getting the UUID of the characteristic helps determine which characteristic it is.
        UUID uuid = characteristic.getUuid();

        // Lastly, obtains the value for the characteristic.
        byte[] value = characteristic.getValue();

        // Resets the bonding flag.
        if (bonding) {
            bonding = false;
        }

        // Use the device uuid to help determine the incoming data.
        if (uuid != null && value != null && value.length > 0) {
            if (uuid.compareTo(BATTERY_LEVEL_UUID) == 0) {
                if (batteryStatusAvailableListener != null) {
                    batteryStatusAvailableListener.onBatteryStatusAvailable(
                            reader, value[0] & 0xff, errorCode);
                }
            } else if (deviceInfoListener != null) {

                String receivedData = "";
                try {
                    receivedData = new String(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Use an empty string when an error occurred during the data transformation.
                }

                // The received serial number means that no serial number is assigned.
                if (mapUuidToInfoId(uuid) == 10789
                        && Arrays.equals(NO_SERIAL_NUMBER, value)) {
                    receivedData = "No SN assigned";
                }

                if (mapUuidToInfoId(uuid) != 0) {
                    deviceInfoListener.onDeviceInfoAvailable(
                            reader, mapUuidToInfoId(uuid), receivedData, errorCode);
                }
            }
        }
    }

    /**
     * Starts a bonding process to pair with the Bluetooth device.
     */
    public void startBonding() {
        // Starts the bonding procedure when it applies.
        if (!bonding) {
            bonding = true;

            // Requests the device information to start the bonding.
            if (gatt != null) {
                notificationEnabled = false;
                getDeviceInfo(10793);
            }
        }
    }

    /**
     * Notifies that the enabling notification is complete.
     */
    @Override
    final void notifyEnableComplete() {
        // Notifies the listener.
        if ((notificationEnabled || mBtQueue.size() == 0)
                && enableNotificationListener != null) {
            enableNotificationListener.onEnableNotificationComplete(reader, 0);
        }
    }

    /**
     * Handles the battery status change.
     *
     * @param batteryStatus the battery status.
     */
    @Override
    final void notifyBatteryLevel(int batteryStatus) {
        if (batteryStatusChangeListener != null) {
            batteryStatusChangeListener.onBatteryStatusChange(reader, batteryStatus);
        }
    }

    /**
     * Handles the card status frame.
     *
     * @param frame the card status frame.
     */
    @Override
    final void handleCardStatusFrame(byte[] frame) {
        if (frame != null && frame.length > 0) {
            if (Arrays.equals(CARD_INSERTED_FRAME, frame)) {
                cardAbsent = false;
                if (cardStatusChangeListener != null) {
                    cardStatusChangeListener.onCardStatusChange(
                            reader, 1);
                }
            } else if (Arrays.equals(CARD_REMOVED_FRAME, frame)) {
                cardAbsent = false;
                if (cardStatusChangeListener != null) {
                    cardStatusChangeListener.onCardStatusChange(
                            reader, 2);
                }
            } else if (Arrays.equals(CARD_ABSENT_FRAME, frame)) {
                cardAbsent = true;
                if (cardStatusChangeListener != null) {
                    cardStatusChangeListener.onCardStatusChange(
                            reader, 255);
                }
            }
        }
    }

    /**
     * Handles a received part of a response frame.
     *
     * @param frame the received part of the frame.
     * @return <code>true</code> if the whole frame has been received;
     *         <code>false</code>, otherwise.
     */
    @Override
    final boolean handleCommandResponse(byte[] frame) {
        boolean completed = reassembleFrame(frame);

        if (completed) {
            finishResponse();

            byte[] response = receiveBuffer.toByteArray();

            // Frames of the mutual authentication
            if (authState != AuthState.IDLE) {
                handleAuthenticationFrame(response);
            }

            if (isChecksumValid(response)) {
                // Encrypted frame
                if (response[0] == 0x22) {
                    if (!secureChannelEstablished) {
                        return completed;
                    }
                    response = decryptFrame(response);
                }

                byte command = (byte) (response[0] & 0x7f);
                int length = response.length - 3 - 1;
                byte[] data;
                if (length == 0) {
                    data = null;
                } else {
                    data = new byte[length];
                    System.arraycopy(response, 3, data, 0, length);
                }

                // The highest bit of the command marks an error response.
                boolean error = (response[0] & 0x80) != 0;
                int errorCode;
                if (error && length > 0) {
                    errorCode = data[0] & 0xff;
                } else {
                    errorCode = 0;
                }

                switch (command) {
                    case 0x11:
                        if (apduResponseListener != null) {
                            apduResponseListener.onResponseApduAvailable(
                                    this, error ? null : data, errorCode);
                        }
                        break;
                    case 0x12:
                        if (atrListener != null) {
                            atrListener.onAtrAvailable(
                                    this, error ? null : data, errorCode);
                        }
                        break;
                    case 0x13:
                        if (powerOffListener != null) {
                            powerOffListener.onCardPowerOffComplete(
                                    this, errorCode);
                        }
                        break;
                    case 0x14:
                        if (cardStatusListener != null) {
                            int cardStatus = !error && length > 0 ? data[0] & 0xff : 0;
                            cardStatusListener.onCardStatusAvailable(
                                    this, cardStatus, errorCode);
                        }
                        break;
                    case 0x15:
                        if (escapeResponseListener != null) {
                            escapeResponseListener.onEscapeResponseAvailable(
                                    this, error ? null : data, errorCode);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        return completed;
    }

    /**
     * Resets all flags in the Bluetooth reader.
     */
    @Override
    final void reset() {
        // Resets the reader busy status.
        synchronized (this) {
            mReaderBusy = false;
        }

        // Clears the BTLE queue.
        if (mBtQueue != null) {
            mBtQueue.clear();
        }

        // Resets the bonding flag.
        bonding = false;

        // Resets the card absent flag.
        cardAbsent = false;
    }

    /**
     * Returns the device information ID for the UUID of a characteristic.
     *
     * @param uuid the UUID of the characteristic.
     * @return the corresponding device information ID, or 0 if there is none.
     */
    @Override
    final int mapUuidToInfoId(UUID uuid) {
        if (uuid.compareTo(MODEL_NUMBER_UUID) == 0) {
            return 10788;
        } else if (uuid.compareTo(SERIAL_NUMBER_UUID) == 0) {
            return 10789;
        } else if (uuid.compareTo(FIRMWARE_REVISION_UUID) == 0) {
            return 10790;
        } else if (uuid.compareTo(MANUFACTURER_NAME_UUID) == 0) {
            return 10793;
        }

        return 0;
    }

    /**
     * Notifies the listener of a response APDU.
     *
     * @param apdu      the response APDU data.
     * @param errorCode the error code.
     * @return <code>true</code> if a listener has been notified;
     *         <code>false</code>, otherwise.
     */
    @Override
    final boolean handleApduResponse(byte[] apdu, int errorCode) {
        if (apduResponseListener != null) {
            apduResponseListener.onResponseApduAvailable(
                    this, apdu, errorCode);
            return true;
        }

        return false;
    }

    /**
     * Notifies the listener of an escape response.
     *
     * @param response  the response data.
     * @param errorCode the error code.
     * @return <code>true</code> if a listener has been notified;
     *         <code>false</code>, otherwise.
     */
    @Override
    final boolean handleAuthOrEscapeResponse(byte[] response, int errorCode) {
        if (escapeResponseListener != null) {
            escapeResponseListener.onEscapeResponseAvailable(
                    this, response, errorCode);
            return true;
        }

        return false;
    }

    /**
     * Initializes all characteristics.
     *
     * @param gattServices the list of services.
     */
    @Override
    final void setupCharacteristics(List<BluetoothGattService> gattServices) {
        // Nothing to do without services or a GATT connection.
        if (gattServices == null || gatt == null) {
            return;
        }

        // Device smart card IO service
        BluetoothGattService cardService = gatt.getService(CARD_SERVICE_UUID);
        if (cardService != null) {
            vendorCharacteristic1 = cardService.getCharacteristic(CARD_COMMAND_UUID);
            mStatusCharacteristic = cardService.getCharacteristic(CARD_STATUS_UUID);
            vendorCharacteristic2 = cardService.getCharacteristic(CARD_RESPONSE_UUID);

            // Device-specific reference
            mStatusUuid = CARD_STATUS_UUID;
        }

        // Battery service
        BluetoothGattService batteryService = gatt.getService(BATTERY_SERVICE_UUID);
        if (batteryService != null) {
            batteryLevelCharacteristic = batteryService.getCharacteristic(BATTERY_LEVEL_UUID);

            // Device-specific reference
            batteryUuid = BATTERY_LEVEL_UUID;
        }

        // Device information service
        BluetoothGattService deviceInfoService =
                gatt.getService(DEVICE_INFO_SERVICE_UUID);
        if (deviceInfoService != null) {
            modelNumberCharacteristic = deviceInfoService.getCharacteristic(MODEL_NUMBER_UUID);
            serialNumberCharacteristic = deviceInfoService.getCharacteristic(SERIAL_NUMBER_UUID);
            firmwareRevisionCharacteristic = deviceInfoService.getCharacteristic(FIRMWARE_REVISION_UUID);
            manufacturerNameCharacteristic = deviceInfoService.getCharacteristic(MANUFACTURER_NAME_UUID);
        }

        // Builds a list of characteristics for turning on/off notification.
        if (notifyCharacteristics != null && notifyCharacteristics.size() == 0) {
            if (batteryLevelCharacteristic != null) {
                notifyCharacteristics.add(batteryLevelCharacteristic);
            }
            if (mStatusCharacteristic != null) {
                notifyCharacteristics.add(mStatusCharacteristic);
            }
            if (vendorCharacteristic2 != null) {
                notifyCharacteristics.add(vendorCharacteristic2);
            }
        }
    }

    /**
     * Builds a frame.
     *
     * @param cmd     the command.
     * @param message the message.
     * @return the frame.
     */
    private byte[] buildFrame(byte cmd, byte[] message) {
        int messageLength;
        byte[] frame;

        if (message == null || message.length <= 0) {
            messageLength = 1;
            frame = new byte[4];
        } else {
            messageLength = 1 + message.length;
            frame = new byte[4 + message.length];
        }

        // Frame byte 0 is the command.
        frame[0] = cmd;

        // Frame byte 1 and 2 are the total length (message + checksum).
        frame[1] = (byte) messageLength;
        frame[2] = (byte) (messageLength >> 8);

        // The message starts at frame byte 3.
        if (message != null && message.length > 0) {
            System.arraycopy(message, 0, frame, 3, message.length);
        }

        // Frame last byte is checksum.
        frame[frame.length - 1] = calculateChecksum(frame, 0, frame.length - 1);

        return frame;
    }

    /**
     * Verifies the checksum of a frame.
     *
     * @param frame the frame.
     * @return <code>true</code> if the checksum is correct;
     *         <code>false</code>, otherwise.
     */
    private boolean isChecksumValid(byte[] frame) {
        return frame != null && frame.length >= 4 && calculateChecksum(
                frame, 0, frame.length - 1) == frame[frame.length - 1];
    }

    /**
     * Reassembles a frame.
     *
     * @param frame the frame to be reassembled.
     * @return <code>true</code> if the frame is reassembled;
     *         <code>false</code>, otherwise.
     */
    private boolean reassembleFrame(byte[] frame) {
        boolean completed = false;

        if (remainingFrames == 0) {
            if (frame.length > 2) {
                // Bytes 1 and 2 are the length of the message and checksum;
                // the command and the length take 3 more bytes.
                int totalLength =
                        (frame[1] & 0xff) | (frame[2] & 0xff) << 8;
                totalLength += 3;

                // The frame arrives in parts of at most 20 bytes.
                lastFrameLength = totalLength % 20;
                if (lastFrameLength == 0) {
                    lastFrameLength = 20;
                }

                remainingFrames = totalLength / 20;
                if (lastFrameLength != 20) {
                    remainingFrames++;
                }

                receiveBuffer.reset();
                try {
                    receiveBuffer.write(frame);
                } catch (IOException ignore) {
                }

                if (remainingFrames == 1) {
                    remainingFrames = 0;
                    completed = true;
                } else if (remainingFrames > 1) {
                    remainingFrames--;
                }
            }
        } else if (remainingFrames == 1) {
            remainingFrames = 0;
            if (frame.length == lastFrameLength) {
                try {
                    receiveBuffer.write(frame);
                } catch (IOException ignore) {
                }
                completed = true;
            }
        } else if (remainingFrames > 1) {
            if (frame.length == 20) {
                remainingFrames--;
                try {
                    receiveBuffer.write(frame);
                } catch (IOException ignore) {
                }
            } else {
                remainingFrames = 0;
            }
        }

        return completed;
    }

    /**
     * Handles the mutual authentication messages.
     *
     * @param frame the frame.
     */
    private void handleAuthenticationFrame(byte[] frame) {
        byte[] message;
        byte[] plaintext = new byte[32];
        byte[] encrypted = new byte[32];
        byte[] decrypted = new byte[16];
        boolean failed;

        SecureRandom rnd = new SecureRandom();

        switch (authState) {

            case AuthState.AUTHENTICATING:
                if (isChecksumValid(frame)
                        && frame.length >= 20
                        && frame[0] == (byte) 0x20) {
                    // Random number of the reader
                    try {
                        decrypt(masterKey, frame, 3, 16, readerChallenge, 0);
                    } catch (GeneralSecurityException ignored) {
                    }

                    // Plaintext: own random number followed by the reader's one
                    rnd.nextBytes(cardChallenge);
                    System.arraycopy(cardChallenge, 0, plaintext, 0, cardChallenge.length);
                    System.arraycopy(readerChallenge, 0, plaintext, cardChallenge.length,
                            readerChallenge.length);

                    try {
                        decrypt(masterKey, plaintext, 0, 32, encrypted, 0);
                    } catch (GeneralSecurityException ignored) {
                    }

                    // Mutual authentication part 3 frame
                    authState = AuthState.AWAITING_RESPONSE;
                    message = buildFrame((byte) 0x71, encrypted);
                    writeFrame(message);
                    break;
                }

                authState = AuthState.IDLE;
                if (authenticationListener != null) {
                    authenticationListener.onAuthenticationComplete(this, 8);
                }
                break;

            case AuthState.AWAITING_RESPONSE:
                if (isChecksumValid(frame)
                        && frame.length >= 20
                        && frame[0] == (byte) 0x21) {
                    try {
                        decrypt(masterKey, frame, 3, 16, decrypted, 0);
                    } catch (GeneralSecurityException ignored) {
                    }

                    if (Arrays.equals(decrypted, cardChallenge)) {
                        // Success
                        System.arraycopy(readerChallenge, 0, sessionKey, 0, 8);
                        System.arraycopy(cardChallenge, 0, sessionKey, 8, 8);
                        secureChannelEstablished = true;
                        failed = false;
                    } else {
                        failed = true;
                    }
                } else {
                    failed = true;
                }

                authState = AuthState.IDLE;
                if (authenticationListener != null) {
                    authenticationListener.onAuthenticationComplete(this, failed ? 8 : 0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the length of a frame before doing message decryption.
     *
     * @param frame the frame.
     * @return the decrypted frame.
     */
    private byte[] decryptFrame(byte[] frame) {
        int length = frame.length - 3 - 1;
        byte[] plaintext = new byte[length];

        try {
            decrypt(sessionKey, frame, 3, length, plaintext, 0);
        } catch (GeneralSecurityException ignored) {
        }

        int realLength = (plaintext[1] & 0xff) | (plaintext[2] & 0xff) << 8;

        if (realLength + 3 < length) {
            length = realLength + 3;
        }

        byte[] message = new byte[length];
        System.arraycopy(plaintext, 0, message, 0, length);

        return message;
    }

    /**
     * Defines the mutual authentication status.
     */
    static final class AuthState {
        public static final int IDLE = 1;
        public static final int AUTHENTICATING = 2;
        public static final int AWAITING_RESPONSE = 3;
    }

    /**
     * Authenticates the reader with the master key. If it succeeds, a secure
     * channel is established and the following commands are encrypted.
     * <p>
     * The authentication result will be informed in the authentication
     * complete event.
     *
     * @param masterKey the master key.
     * @return <code>true</code> if the authentication command is sent
     *         successfully; <code>false</code>, otherwise.
     * @exception IllegalArgumentException occurs while the master key is null
     *            or its length is not equal to 16.
     */
    @Override
    public boolean authenticate(byte[] masterKey) {
        boolean initiated = false;
        byte[] message;

        // Checks the master key.
        if (masterKey == null) {
            throw new IllegalArgumentException("The master key is null.");
        }
        if (masterKey.length != 16) {
            throw new IllegalArgumentException(
                    "The master key length is not equal to 16.");
        }

        if (notificationEnabled) {
            // Saves the master key and updates the authentication state.
            System.arraycopy(masterKey, 0, this.masterKey, 0, masterKey.length);
            authState = AuthState.AUTHENTICATING;

            // Builds the frame and sends out the authentication command.
            message = buildFrame((byte) 0x70, null);
            writeFrame(message);

            initiated = true;
        }

        return initiated;
    }

    /**
     * Enables the notifications of the reader characteristics.
     * <p>
     * The enabling result will be informed in the enable notification complete
     * event.
     *
     * @param enabled the requested notification state.
     * @return <code>true</code> if the notifications are already being enabled
     *         or the enabling requests are queued; <code>false</code>
     *         otherwise.
     */
    @Override
    public boolean enableNotification(boolean enabled) {
        boolean result = false;

        if (notificationRequested) {
            result = true;
        } else {
            notificationRequested = true;

            if (notificationEnabled != enabled) {
                reset();


                notificationStep = 0;

                if (gatt != null) {
                    int count = 0;

                    // Builds a new queue including notification enablement for
                    // all characteristics.
                    for (BluetoothGattCharacteristic characteristic : notifyCharacteristics) {
                        GattRequest req = new GattRequest((byte) 1, characteristic, enabled);
                        mBtQueue.add(req);
                        count++;
                    }

                    processQueue();

                    if (count == notifyCharacteristics.size()) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reads the battery status from the Bluetooth reader.
     * <p>
     * If this function returns <code>true</code>, the battery status available
     * will be informed by the corresponding event later.
     *
     * @return <code>true</code> if the command is sent successfully; otherwise
     *         <code>false</code>.
     */
    public boolean getBatteryStatus() {
        boolean result = false;

        if (notificationEnabled) {
            GattRequest req = new GattRequest(
                    (byte) 0, batteryLevelCharacteristic);
            mBtQueue.add(req);
            processQueue();

            result = true;
        }

        return result;
    }

    /**
     * Returns the card status. The status will be informed by the card status
     * available event.
     *
     * @return <code>true</code> if the command is sent successfully;
     *         <code>false</code>, otherwise.
     */
    @Override
    public boolean getCardStatus() {
        boolean result = false;
        byte[] message;

        if (notificationEnabled) {
            message = buildFrame((byte) 0x65, null);
            if (secureChannelEstablished) {
                try {
                    message = encrypt(sessionKey, message);
                } catch (GeneralSecurityException e) {
                    return false;
                }
                message = buildFrame((byte) 0x72, message);
            }
            writeFrame(message);

            result = true;
        }

        return result;
    }

    /**
     * Returns the device information.
     * <p>
     * If this function returns <code>true</code>, the device information
     * will be informed by the corresponding event later.
     *
     * @param infoId the ID of the device information.
     * @return <code>true</code> if the command is sent successfully;
     *         <code>false</code>, otherwise.
     */
    @Override
    public boolean getDeviceInfo(int infoId) {
        boolean result = false;

        if (notificationEnabled || infoId == 10793) {
            BluetoothGattCharacteristic characteristic = null;
            GattRequest req;

            if (infoId == 10787) {
                characteristic = systemIdCharacteristic;
            } else if (infoId == 10788) {
                characteristic = modelNumberCharacteristic;
            } else if (infoId == 10789) {
                characteristic = serialNumberCharacteristic;
            } else if (infoId == 10790) {
                characteristic = firmwareRevisionCharacteristic;
            } else if (infoId == 10791) {
                characteristic = hardwareRevisionCharacteristic;
            } else if (infoId == 10793) {
                characteristic = manufacturerNameCharacteristic;
            }

            if (characteristic != null) {
                req = new GattRequest((byte) 0,
                        characteristic);
                mBtQueue.add(req);
                processQueue();

                result = true;
            }
        }

        return result;
    }

    /**
     * Powers off the card.
     * 
     * @return <code>true</code> if the command is sent successfully;
     *         <code>false</code>, otherwise.
     */
    @Override
    public boolean powerOffCard() {
        boolean result = false;
        byte[] message;

        if (notificationEnabled) {
            message = buildFrame((byte) 0x63, null);
            if (secureChannelEstablished) {
                try {
                    message = encrypt(sessionKey, message);
                } catch (GeneralSecurityException e) {
                    return false;
                }
                message = buildFrame((byte) 0x72, message);
            }
            writeFrame(message);

            result = true;
        }

        return result;
    }

    /**
     * Powers on the card.
     * 
     * @return <code>true</code> if the command is sent successfully;
     *         <code>false</code>, otherwise.
     */
    @Override
    public boolean powerOnCard() {
        boolean result = false;
        byte[] message;

        if (notificationEnabled) {
            message = buildFrame((byte) 0x62, null);
            if (secureChannelEstablished) {
                try {
                    message = encrypt(sessionKey, message);
                } catch (GeneralSecurityException e) {
                    return false;
                }
                message = buildFrame((byte) 0x72, message);
            }
            writeFrame(message);

            result = true;
        }

        return result;
    }

    /**
     * Registers the OnBatteryStatusAvailableListener listener to receive events.
     *
     * @param listener the OnBatteryStatusAvailableListener listener object
     *                 implementing the Acr3901us1Reader.OnBatteryStatusAvailableListener
     *                 interface.
     */
    public void setOnBatteryStatusAvailableListener(
            OnBatteryStatusAvailableListener listener) {
        batteryStatusAvailableListener = listener;
    }

    /**
     * Registers the OnBatteryStatusChangeListener listener to receive events.
     *
     * @param listener the OnBatteryStatusChangeListener listener object
     *                 implementing the Acr3901us1Reader.OnBatteryStatusChangeListener
     *                 interface.
     */
    public void setOnBatteryStatusChangeListener(
            OnBatteryStatusChangeListener listener) {
        batteryStatusChangeListener = listener;
    }

    /**
     * Transmits an APDU command to the card. The response data will be
     * informed by the response APDU available event.
     *
     * @param apdu the APDU data.
     * @return <code>true</code> if the command is sent successfully;
     *         <code>false</code>, otherwise.
     * @exception IllegalArgumentException occurs while the APDU data is null or
     *            its length is equal to zero.
     */
    @Override
    public boolean transmitApdu(byte[] apdu) {
        boolean sent = false;
        byte[] message;

        if (cardAbsent) {
            return false;
        }

        // Checks the APDU command.
        if (apdu == null) {
            throw new IllegalArgumentException("The APDU is null.");
        } else if (apdu.length == 0) {
            throw new IllegalArgumentException(
                    "The APDU length is equal to zero.");
        }

        if (notificationEnabled) {
            message = buildFrame((byte) 0x6F, apdu);
            if (secureChannelEstablished) {
                try {
                    message = encrypt(sessionKey, message);
                } catch (GeneralSecurityException e) {
                    return false;
                }
                message = buildFrame((byte) 0x72, message);
            }
            writeFrame(message);

            sent = true;
        }

        return sent;
    }

    /**
     * Transmits an escape command to the reader. The response data will be
     * informed by the escape response available event.
     *
     * @param escapeCommand the escape command.
     * @return <code>true</code> if the command is sent successfully;
     *         <code>false</code>, otherwise.
     * @exception IllegalArgumentException occurs while the escape command is
     *            null or its length is equal to zero.
     */
    @Override
    public boolean transmitEscapeCommand(byte[] escapeCommand) {
        // Checks the escape command.
        if (escapeCommand == null) {
            throw new IllegalArgumentException("The escape command is null.");
        } else if (escapeCommand.length == 0) {
            throw new IllegalArgumentException(
                    "The escape command length is equal to zero.");
        }

        if (!notificationEnabled) {
            return false;
        }

        byte[] message = buildFrame((byte) 0x6B, escapeCommand);
        if (secureChannelEstablished) {
            try {
                message = encrypt(sessionKey, message);
            } catch (GeneralSecurityException e) {
                return false;
            }
            message = buildFrame((byte) 0x72, message);
        }
        writeFrame(message);

        return true;
    }

}
