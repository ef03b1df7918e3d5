/*
 * Converts an NVRAM dump block between bytes and an NvramLogRecord. The first two bytes become the
 * record number and everything after them becomes the block, and toByteArray rebuilds the same
 * layout.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.sargent.exception.UnparsableDataException;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

import java.util.Arrays;

/**
 * An NVRAM dump block: record number (2 bytes), then the block's bytes.
 */
public class NvramFieldParser implements FieldParser<NvramLogRecord> {
    private NvramLogRecord value;

    public NvramFieldParser() {
    }

    public NvramFieldParser(NvramLogRecord value) {
        this.value = value;
    }

    @Override
    public NvramLogRecord getValue() {
        return value;
    }

    @Override
    public void loadFromByteArray(byte[] data) {
        // Exactly two bytes is accepted and gives a record with an empty block.
        if (data.length < 2) {
            throw new UnparsableDataException("NVRAM block without a record number");
        }
        value = new NvramLogRecord(ByteUtils.unsignedShortToInt(data), Arrays.copyOfRange(data, 2, data.length));
    }

    @Override
    public byte[] toByteArray() {
        byte[] block = value.getResponseArray();
        // copyOf keeps the first two bytes of the converted number and zero-pads up to the full
        // length, which leaves room for the block from offset 2.
        byte[] result = Arrays.copyOf(ByteUtils.intToByteArray(value.getRecordNumber()), block.length + 2);
        System.arraycopy(block, 0, result, 2, block.length);
        return result;
    }
}
