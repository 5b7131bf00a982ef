/*
 * Unlike a real reader, this peer answers only the message types that handle lists, and it skips
 * every integrity check on what it receives.
 */
package com.obvario.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for an ACR1255U-J1 reader device, for tests: it plays the reader over Robolectric's
 * BluetoothGatt shadow. It offers the reader's GATT services, reassembles the frames the driver
 * writes, answers the mutual authentication with its master key, escape commands, APDUs (GET UID
 * and SELECT), card power and slot status, encrypting with the session key once authenticated,
 * and notifies a card placed on it. Everything it sends goes through the main looper, as a radio's
 * callbacks would.
 */
public class ReaderPeer {

    static final UUID DEVICE_INFO = uuid("180A");
    static final UUID BATTERY = uuid("180F");
    static final UUID BATTERY_LEVEL = uuid("2A19");
    static final UUID VENDOR = uuid("FFF0");
    static final UUID COMMAND = uuid("FFF1");
    static final UUID RESPONSE = uuid("FFF2");
    static final byte[] ATR = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C, (byte) 0xA0,
            0x00, 0x00, 0x03, 0x06, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x6A};

    /** The GATT status the reader answers a connection with. */
    public int connectionStatus = BluetoothGatt.GATT_SUCCESS;
    /** While set, the reader takes frames without answering them. */
    public boolean silent = false;
    /** Every escape command received after authentication. */
    public final List<byte[]> escapeCommands = new ArrayList<>();

    private final byte[] masterKey;
    private final byte[] uid;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    /** The driver's GATT client, once it has connected. */
    public BluetoothGatt gatt;
    private BluetoothGattCallback driver;
    private BluetoothGattCharacteristic response;
    private byte[] randomA;
    private byte[] sessionKey;
    private boolean cardPresent = false;

    public ReaderPeer(BluetoothDevice device, byte[] masterKey, byte[] uid) {
        this.masterKey = masterKey;
        this.uid = uid;
        ((ShadowBluetoothDevice) org.robolectric.shadow.api.Shadow.extract(device))
                .setGattConnectionInterceptor(this::attach);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805F9B34FB");
    }

    /** A characteristic added to the service; a notifying one gets its client configuration descriptor. */
    public static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID id, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothReader.CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private void attach(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        driver = shadow.getGattCallback();

        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : new String[] {"2A23", "2A24", "2A25", "2A26", "2A27", "2A29"}) {
            characteristic(info, uuid(id), BluetoothGattCharacteristic.PROPERTY_READ);
        }
        BluetoothGattService battery = new BluetoothGattService(BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = characteristic(battery, BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService vendor = new BluetoothGattService(VENDOR, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(vendor, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE);
        response = characteristic(vendor, RESPONSE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        for (BluetoothGattService service : new BluetoothGattService[] {info, battery, vendor}) {
            shadow.addDiscoverableService(service);
        }
        shadow.allowCharacteristicNotification(level);
        shadow.allowCharacteristicNotification(response);

        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                driver.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                driver.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                receive(characteristic.getValue());
                driver.onCharacteristicWrite(g, characteristic, status);
            }
        });
        int state = connectionStatus == BluetoothGatt.GATT_SUCCESS
                ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
        main.post(() -> driver.onConnectionStateChange(gatt, connectionStatus, state));
    }

    /** A card is placed on the reader. */
    public void insertCard() {
        cardPresent = true;
        send(message((byte) 0x50, (byte) 0, (byte) 3, null));
    }

    private void receive(byte[] part) {
        if (silent) {
            return;
        }
        incoming.write(part, 0, part.length);
        byte[] frame = incoming.toByteArray();
        // A frame counts as complete once the declared length plus five bytes has arrived. Its
        // checksum, the message checksum, the leading byte and the closing byte are never
        // verified, so a damaged frame that a real reader would reject is still handled.
        if (frame.length < 3 || frame.length < (((frame[1] & 0xff) << 8) | (frame[2] & 0xff)) + 5) {
            return;
        }
        incoming.reset();
        int length = ((frame[1] & 0xff) << 8) | (frame[2] & 0xff);
        byte[] message = Arrays.copyOfRange(frame, 3, 3 + length);
        if (sessionKey != null) {
            message = aes(Cipher.DECRYPT_MODE, sessionKey, message);
        }
        int dataLength = ((message[1] & 0xff) << 8) | (message[2] & 0xff);
        handle(message[0], message[4], Arrays.copyOfRange(message, 7, 7 + dataLength));
    }

    private void handle(byte type, byte sequence, byte[] data) {
        switch (type) {
            case 0x6B:
                escape(sequence, data);
                break;
            case 0x6F:
                send(message((byte) 0x80, sequence, (byte) 0, apdu(data)));
                break;
            case 0x62:
                send(message((byte) 0x80, sequence, (byte) 0, cardPresent ? ATR : null));
                break;
            case 0x63:
            case 0x65:
                send(message((byte) 0x81, sequence, (byte) (cardPresent ? 0 : 2), null));
                break;
            // Any other message type gets no answer at all here, whereas a real reader answers
            // every command it is sent.
            default:
                break;
        }
    }

    private void escape(byte sequence, byte[] command) {
        byte[] answer = {(byte) 0xE1, 0x00, 0x00, command[3], command[4]};
        boolean authenticated = sessionKey != null;
        if (!authenticated && command[3] == 0x45) {
            randomA = new byte[16];
            new SecureRandom().nextBytes(randomA);
            answer = concat(answer, aes(Cipher.ENCRYPT_MODE, masterKey, randomA));
        } else if (!authenticated && command[3] == 0x46) {
            byte[] plain = aes(Cipher.ENCRYPT_MODE, masterKey, Arrays.copyOfRange(command, 5, 37));
            if (!Arrays.equals(randomA, Arrays.copyOfRange(plain, 16, 32))) {
                answer = new byte[] {(byte) 0xE1, 0x00};
            } else {
                byte[] randomB = Arrays.copyOfRange(plain, 0, 16);
                answer = concat(answer, aes(Cipher.ENCRYPT_MODE, masterKey, randomB));
                send(message((byte) 0x83, sequence, (byte) 0, answer));
                sessionKey = concat(Arrays.copyOf(randomA, 8), Arrays.copyOf(randomB, 8));
                return;
            }
        } else {
            escapeCommands.add(command);
        }
        send(message((byte) 0x83, sequence, (byte) 0, answer));
    }

    private byte[] apdu(byte[] apdu) {
        if ((apdu[0] & 0xff) == 0xFF && (apdu[1] & 0xff) == 0xCA) {
            return cardPresent ? concat(uid, new byte[] {(byte) 0x90, 0x00}) : new byte[] {0x6A, (byte) 0x81};
        }
        // Only the instruction byte is examined, so every SELECT succeeds whatever it names,
        // whereas a real card answers according to what was selected.
        if (apdu[1] == (byte) 0xA4) {
            return new byte[] {(byte) 0x90, 0x00};
        }
        return new byte[] {0x6D, 0x00};
    }

    /** A CCID message: type, length, slot, sequence, status, header and data checksum, data. */
    static byte[] message(byte type, byte sequence, byte status, byte[] data) {
        int length = data == null ? 0 : data.length;
        byte[] message = new byte[7 + length];
        message[0] = type;
        message[1] = (byte) (length >> 8);
        message[2] = (byte) length;
        message[4] = sequence;
        message[5] = status;
        if (data != null) {
            System.arraycopy(data, 0, message, 7, length);
        }
        byte checksum = 0;
        for (int i = 0; i < message.length; i++) {
            if (i != 6) {
                checksum ^= message[i];
            }
        }
        message[6] = checksum;
        return message;
    }

    /** Notifies a message to the driver, framed, in parts of 20 bytes. */
    private void send(byte[] message) {
        byte[] frame = frame(message, sessionKey);
        for (int offset = 0; offset < frame.length; offset += 20) {
            byte[] part = Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + 20));
            main.post(() -> {
                response.setValue(part);
                driver.onCharacteristicChanged(gatt, response, part);
            });
        }
    }

    /** The frame of a message, encrypted with the session key when there is one. */
    static byte[] frame(byte[] message, byte[] sessionKey) {
        if (sessionKey != null) {
            byte[] padded = new byte[(message.length + 15) / 16 * 16];
            Arrays.fill(padded, (byte) 0xFF);
            System.arraycopy(message, 0, padded, 0, message.length);
            message = aes(Cipher.ENCRYPT_MODE, sessionKey, padded);
        }
        byte[] frame = new byte[message.length + 5];
        frame[0] = 0x05;
        frame[1] = (byte) (message.length >> 8);
        frame[2] = (byte) message.length;
        System.arraycopy(message, 0, frame, 3, message.length);
        for (int i = 1; i < frame.length - 2; i++) {
            frame[frame.length - 2] ^= frame[i];
        }
        frame[frame.length - 1] = 0x0A;
        return frame;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
