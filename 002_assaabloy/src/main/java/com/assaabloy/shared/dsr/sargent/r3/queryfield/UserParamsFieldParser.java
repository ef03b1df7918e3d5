/*
 * Builds and reads the CMD_MANAGEUSER payload: byte 0 is the disposition, bytes 1–2 the user
 * position, then any user data. getValue re-encodes on every call instead of caching bytes, so it
 * always reflects the current fields.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.sargent.exception.UnparsableDataException;
import com.assaabloy.shared.dsr.sargent.r3.generated.Disposition;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

import java.util.Arrays;

/**
 * The payload of CMD_MANAGEUSER: the disposition (1 byte), the user position (2 bytes), then the
 * user's data, if any. The firmware version is that of the lock the command is for (null when
 * read from bytes).
 */
public class UserParamsFieldParser implements FieldParser<byte[]> {
    /**
     * Set only through the constructors; the byte conversion neither reads nor writes it.
     */
    private final String firmwareVersion;
    private Disposition disposition;
    private int position;
    /**
     * Starts empty, so a parser built from a disposition and a position encodes to exactly three
     * bytes.
     */
    private byte[] userData = new byte[0];

    public UserParamsFieldParser(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public UserParamsFieldParser(String firmwareVersion, Disposition disposition, int position) {
        this(firmwareVersion);
        this.disposition = disposition;
        this.position = position;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public Disposition getDisposition() {
        return disposition;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public byte[] getValue() {
        return toByteArray();
    }

    @Override
    public void loadFromByteArray(byte[] data) {
        // Three bytes is the minimum and gives empty user data; everything from byte 3 on is
        // copied as user data.
        if (data.length < 3) {
            throw new UnparsableDataException("User parameters need 3 bytes, got " + data.length);
        }
        disposition = Disposition.intToEnum(ByteUtils.unsignedByteToInt(data[0]));
        position = (int) ByteUtils.unsignedToLong(data, 1, 2);
        userData = Arrays.copyOfRange(data, 3, data.length);
    }

    @Override
    public byte[] toByteArray() {
        byte[] result = new byte[3 + userData.length];
        // The disposition must be set before encoding. A parser from the one-argument constructor
        // has none until loadFromByteArray runs, and encoding it throws NullPointerException.
        result[0] = ByteUtils.intToByte(disposition.ordinal());
        System.arraycopy(ByteUtils.intToByteArray(position), 0, result, 1, 2);
        System.arraycopy(userData, 0, result, 3, userData.length);
        return result;
    }
}
