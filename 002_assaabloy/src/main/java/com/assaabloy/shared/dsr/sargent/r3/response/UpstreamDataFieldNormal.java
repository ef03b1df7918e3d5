/*
 * Holds one upstream field and converts it to and from its framed form: a length byte that counts
 * itself and the type byte, then the UpstreamField code, then the data. The byte-array constructor
 * parses a framed field, and the other constructor builds one from its parts.
 */
package com.assaabloy.shared.dsr.sargent.r3.response;

import com.assaabloy.shared.dsr.sargent.exception.UnparsableDataException;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamField;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

import java.util.Arrays;

/**
 * A field written as its length (the length byte included), its UpstreamField code and its data.
 */
public class UpstreamDataFieldNormal extends UpstreamDataField {
    private final UpstreamField upstreamField;
    private final byte[] upstreamData;

    /**
     * Reads a whole field: length, type and data.
     */
    public UpstreamDataFieldNormal(byte[] field) {
        // The length byte must equal the array length exactly, so a field with trailing bytes or
        // one cut short is rejected. A parsed field is therefore at most 255 bytes long.
        if (field.length < 2 || ByteUtils.unsignedByteToInt(field[0]) != field.length) {
            throw new UnparsableDataException("Invalid upstream data field " + HexStringUtils.toHex(field, " "));
        }
        this.upstreamField = UpstreamField.intToEnum(ByteUtils.unsignedByteToInt(field[1]));
        this.upstreamData = Arrays.copyOfRange(field, 2, field.length);
    }

    public UpstreamDataFieldNormal(UpstreamField upstreamField, byte[] upstreamData) {
        this.upstreamField = upstreamField;
        this.upstreamData = upstreamData;
    }

    @Override
    public UpstreamField getUpstreamField() {
        return upstreamField;
    }

    @Override
    public byte[] getUpstreamData() {
        return upstreamData;
    }

    @Override
    public byte[] toByteArray() {
        // Two header bytes are added, so three data bytes give length 5.
        byte[] result = new byte[upstreamData.length + 2];
        result[0] = ByteUtils.intToByte(result.length);
        result[1] = ByteUtils.intToByte(upstreamField.ordinal());
        System.arraycopy(upstreamData, 0, result, 2, upstreamData.length);
        return result;
    }

    @Override
    public String toString() {
        return upstreamField + ": " + HexStringUtils.toHex(upstreamData, " ");
    }
}
