/*
 * Reads an unsigned high-byte-first number whose width is the data's length. For example, {0x01,
 * 0x02} gives 258. Writing always uses the two-byte form. parseIntData creates a parser and loads
 * it in one call.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

/**
 * An unsigned big-endian number of one to four bytes; written as two bytes.
 */
public class IntegerFieldParser implements FieldParser<Integer> {
    private Integer value;

    public IntegerFieldParser() {
    }

    public IntegerFieldParser(Integer value) {
        this.value = value;
    }

    public static IntegerFieldParser parseIntData(byte[] data) {
        IntegerFieldParser parser = new IntegerFieldParser();
        parser.loadFromByteArray(data);
        return parser;
    }

    @Override
    public Integer getValue() {
        return value;
    }

    @Override
    public void loadFromByteArray(byte[] data) {
        value = (int) ByteUtils.unsignedToLong(data, 0, data.length);
    }

    @Override
    public byte[] toByteArray() {
        return ByteUtils.intToByteArray(value);
    }
}
