package com.assaabloy.shared.dsr.sargent.r3;

/**
 * Bytes that do not form a valid R3 packet.
 */
public class MalformedPacketException extends Exception {
    private static final long serialVersionUID = 1L;

    public MalformedPacketException(String message) {
        super(message);
    }
}
