/*
 * Wraps the raw bytes of one reader reply as an AsnCommand. toByteArray hands back the very array
 * that was given, and the caller sets the sequence number afterwards.
 */
package com.assaabloy.shared.dsr.sargent.asn.command;

import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

/**
 * The bytes the reader sent, as one chunk arrived while the tunnel was open.
 */
public class ResponseAsnCommand implements AsnCommand {
    private final byte[] response;
    /**
     * Stays 0 until setSequenceNumber is called.
     */
    private int sequenceNumber;

    public ResponseAsnCommand(byte[] response) {
        this.response = response;
    }

    @Override
    public byte[] toByteArray() {
        return response;
    }

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public String toString() {
        // Shows the bytes as hex separated by spaces, for logs.
        return "ResponseAsnCommand[" + HexStringUtils.toHex(response, " ") + "]";
    }
}
