/*
 * Exercises the reader driver without a Bluetooth link. The tests set its notificationEnabled and
 * session fields directly, build reader frames with ReaderPeer's message, frame and aes helpers,
 * and feed them in 20-byte parts to handleCommandResponse. That method must return true only for
 * the part that completes a frame.
 */
package com.obvario.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Acr1255uj1ReaderTest {

    private static final byte[] ESCAPE = {(byte) 0xE0, 0x00, 0x00, 0x48, 0x04};

    @Test
    public void aResponseInTwentyBytePartsIsReassembledAndABadChecksumIsDropped() {
        byte[][] response = new byte[1][];
        Acr1255uj1Reader reader = new Acr1255uj1Reader();
        reader.notificationEnabled = true;
        reader.setOnEscapeResponseAvailableListener((r, data, errorCode) -> response[0] = data);
        assertTrue(reader.transmitEscapeCommand(ESCAPE));
        byte[] answer = new byte[30];
        Arrays.fill(answer, (byte) 0x5A);

        byte[] corrupt = ReaderPeer.frame(ReaderPeer.message((byte) 0x83, (byte) 0, (byte) 0, answer), null);
        // Flipping the low bit of the frame checksum, the second-last byte, makes the driver drop
        // the whole response, so the listener is never called.
        corrupt[corrupt.length - 2] ^= 0x01;
        feed(reader, corrupt);
        assertNull(response[0]);

        byte[] frame = ReaderPeer.frame(ReaderPeer.message((byte) 0x83, (byte) 0, (byte) 0, answer), null);
        // The 30 data bytes plus the 7-byte message header make 37, and the 5 frame bytes make 42,
        // so feed delivers parts of 20, 20 and 2 bytes.
        assertEquals(42, frame.length);
        feed(reader, frame);
        assertArrayEquals(answer, response[0]);
    }

    @Test
    public void anAuthenticationThatCouldNotBeSentCanBeStartedAgain() {
        byte[] masterKey = "ACR1255U-J1 Auth".getBytes();
        Acr1255uj1Reader reader = new Acr1255uj1Reader();
        // Without notifications enabled the first authentication step cannot be sent and
        // authenticate returns false; the second call shows that the failed attempt does not block
        // a new one.
        assertFalse(reader.authenticate(masterKey));
        reader.notificationEnabled = true;
        assertTrue(reader.authenticate(masterKey));
    }

    private static void feed(Acr1255uj1Reader reader, byte[] frame) {
        for (int offset = 0; offset < frame.length; offset += 20) {
            boolean last = offset + 20 >= frame.length;
            assertEquals(last, reader.handleCommandResponse(
                    Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + 20))));
        }
    }

    @Test
    public void withASessionFramesAreEncryptedBothWays() {
        byte[] sessionKey = "0123456789abcdef".getBytes();
        byte[][] response = new byte[1][];
        Acr1255uj1Reader reader = new Acr1255uj1Reader();
        reader.notificationEnabled = true;
        reader.setOnEscapeResponseAvailableListener((r, data, errorCode) -> response[0] = data);
        reader.sessionEstablished = true;
        System.arraycopy(sessionKey, 0, reader.sessionKey, 0, 16);
        assertTrue(reader.transmitEscapeCommand(ESCAPE));

        // The last queued write is the frame just sent. Bytes 3 up to length minus 2 are the
        // encrypted message between the three-byte header and the checksum and end bytes.
        byte[] written = reader.mBtQueue.peekLast().data;
        byte[] message = ReaderPeer.aes(Cipher.DECRYPT_MODE, sessionKey, Arrays.copyOfRange(written, 3, written.length - 2));
        assertEquals(0x6B, message[0]);
        assertArrayEquals(ESCAPE, Arrays.copyOfRange(message, 7, 12));
        // The 12-byte message, 7 header bytes and 5 data bytes, is padded to 16 bytes with 0xFF,
        // so the final byte is padding.
        assertEquals((byte) 0xFF, message[15]);

        byte[] answer = {(byte) 0xE1, 0x00, 0x00, 0x48, 0x04};
        byte[] plain = ReaderPeer.frame(ReaderPeer.message((byte) 0x83, (byte) 0, (byte) 0, answer), null);
        feed(reader, plain);
        // Once a session exists, an unencrypted frame is not passed to the listener.
        assertNull(response[0]);
        feed(reader, ReaderPeer.frame(ReaderPeer.message((byte) 0x83, (byte) 0, (byte) 0, answer), sessionKey));
        assertArrayEquals(answer, response[0]);
    }
}
