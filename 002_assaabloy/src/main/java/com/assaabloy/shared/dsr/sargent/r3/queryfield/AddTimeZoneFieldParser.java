package com.assaabloy.shared.dsr.sargent.r3.queryfield;

/**
 * The payload of CMD_DEFINETIMEZONE, kept as the bytes the time zone was given in.
 */
public class AddTimeZoneFieldParser implements FieldParser<byte[]> {
    private byte[] value;

    public AddTimeZoneFieldParser() {
    }

    public AddTimeZoneFieldParser(byte[] value) {
        this.value = value;
    }

    @Override
    public byte[] getValue() {
        return value;
    }

    @Override
    public void loadFromByteArray(byte[] data) {
        value = data;
    }

    @Override
    public byte[] toByteArray() {
        return value;
    }
}
