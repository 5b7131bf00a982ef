package com.obvario.bluetooth;

/**
 * A CCID command waiting for its response: the command's message type, the message type of the
 * expected response and the sequence number that pairs them.
 */
class CcidCommand {
    private final byte messageType;
    private final byte responseType;
    private final byte sequence;

    CcidCommand(byte messageType, byte responseType, byte sequence) {
        this.messageType = messageType;
        this.responseType = responseType;
        this.sequence = sequence;
    }

    byte getMessageType() {
        return messageType;
    }

    byte getSequence() {
        return sequence;
    }
}
