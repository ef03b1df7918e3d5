/*
 * Converts one prox descriptor table record between bytes and a ProxDescriptorTableRecord. Input
 * of exactly two bytes is the end-of-table form and sets only the record number. Six or more bytes
 * fill every field, and the bytes after the six-byte header are kept as a hex OID string.
 * toByteArray mirrors this and writes the two-byte form whenever the record has no slot number.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.sargent.exception.UnparsableDataException;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCardDataType;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCardType;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

import java.util.Arrays;

/**
 * A record of a lock's prox descriptor table: record number (2 bytes), slot, card type, card data
 * type, key number (each one byte), then the OID of the reader key the slot uses (the rest). Record
 * number 0xFFFF alone ends the table.
 */
public class ProxDescriptorTableFieldParser implements FieldParser<ProxDescriptorTableRecord> {
    /**
     * The bytes before the OID: record number (2), then slot, card type, card data type and key
     * number.
     */
    private static final int HEADER = 6;
    private ProxDescriptorTableRecord value;

    public ProxDescriptorTableFieldParser() {
    }

    public ProxDescriptorTableFieldParser(ProxDescriptorTableRecord value) {
        this.value = value;
    }

    @Override
    public ProxDescriptorTableRecord getValue() {
        return value;
    }

    @Override
    public void loadFromByteArray(byte[] data) {
        // Lengths 3 to 5 are rejected because they hold only part of a header; length 2 passes as
        // the table-end form.
        if (data.length != 2 && data.length < HEADER) {
            throw new UnparsableDataException("Prox descriptor record too short: " + HexStringUtils.toHex(data, " "));
        }
        value = new ProxDescriptorTableRecord();
        value.setRecordNumber(ByteUtils.unsignedShortToInt(data));
        if (data.length >= HEADER) {
            value.setSlotNumber(ByteUtils.unsignedByteToInt(data[2]));
            // The code bytes index the enums' values arrays directly. A code past the last
            // constant therefore throws ArrayIndexOutOfBoundsException rather than
            // UnparsableDataException.
            value.setCardType(ProxReaderCardType.values()[ByteUtils.unsignedByteToInt(data[3])]);
            value.setCardDataType(ProxReaderCardDataType.values()[ByteUtils.unsignedByteToInt(data[4])]);
            value.setKeyNumber(ByteUtils.unsignedByteToInt(data[5]));
            // A record of exactly six bytes yields an empty OID string.
            value.setKeyOid(HexStringUtils.toHex(Arrays.copyOfRange(data, HEADER, data.length)));
        }
    }

    @Override
    public byte[] toByteArray() {
        byte[] number = ByteUtils.intToByteArray(value.getRecordNumber());
        // A null slot number selects the two-byte form, so a record decoded from two bytes encodes
        // back to two bytes.
        if (value.getSlotNumber() == null) {
            return number;
        }
        // A null OID adds no bytes. For example, the OID "0A0B" gives 6 + 2 = 8 bytes in all.
        byte[] oid = value.getKeyOid() == null ? new byte[0] : HexStringUtils.toByteArray(value.getKeyOid());
        byte[] result = Arrays.copyOf(number, HEADER + oid.length);
        result[2] = ByteUtils.intToByte(value.getSlotNumber());
        result[3] = ByteUtils.intToByte(value.getCardType().ordinal());
        result[4] = ByteUtils.intToByte(value.getCardDataType().ordinal());
        result[5] = ByteUtils.intToByte(value.getKeyNumber());
        System.arraycopy(oid, 0, result, HEADER, oid.length);
        return result;
    }
}
