/*
 * Decodes text as US-ASCII after stripping trailing zero bytes, and encodes it back without adding
 * padding. A padded field therefore comes back shorter than it went in.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import java.nio.charset.StandardCharsets;

/**
 * ASCII text, such as a serial number or a firmware version; trailing zero bytes are dropped.
 */
public class StringFieldParser implements FieldParser<String> {
    private String value;

    public StringFieldParser() {
    }

    public StringFieldParser(String value) {
        this.value = value;
    }

    public static StringFieldParser parseSerialNumberData(byte[] data) {
        StringFieldParser parser = new StringFieldParser();
        parser.loadFromByteArray(data);
        return parser;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void loadFromByteArray(byte[] data) {
        int end = data.length;
        // Only zeros at the end are removed: bytes 41 42 00 43 00 00 keep the inner zero and
        // decode to four characters. Empty or all-zero input gives a zero-length string.
        while (end > 0 && data[end - 1] == 0) {
            end--;
        }
        value = new String(data, 0, end, StandardCharsets.US_ASCII);
    }

    @Override
    public byte[] toByteArray() {
        return value.getBytes(StandardCharsets.US_ASCII);
    }
}
