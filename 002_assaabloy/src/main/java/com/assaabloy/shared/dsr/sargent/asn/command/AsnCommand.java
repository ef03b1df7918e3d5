package com.assaabloy.shared.dsr.sargent.asn.command;

/**
 * A frame for the HID reader behind a lock, sent and received raw while the reader tunnel is
 * open.
 */
public interface AsnCommand {

    byte[] toByteArray();

    int getSequenceNumber();

    void setSequenceNumber(int sequenceNumber);
}
