package com.assaabloy.shared.dsr.sargent.r3.response;

import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamField;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

/**
 * Raw data that fills the rest of a has-data response, with no length or type bytes (the
 * SYSTEMINFO tables).
 */
public class UpstreamDataFieldNoLengthAndFieldType extends UpstreamDataField {
    private final byte[] upstreamData;

    public UpstreamDataFieldNoLengthAndFieldType(byte[] upstreamData) {
        this.upstreamData = upstreamData;
    }

    @Override
    public UpstreamField getUpstreamField() {
        return UpstreamField.UPSTREAMFIELD_NOTUSED;
    }

    @Override
    public byte[] getUpstreamData() {
        return upstreamData;
    }

    @Override
    public byte[] toByteArray() {
        return upstreamData;
    }

    @Override
    public String toString() {
        return HexStringUtils.toHex(upstreamData, " ");
    }
}
