/*
 * Reads and writes a declined-access record. LogRecordBytes handles the shared record number and
 * time, and this class places the user, credential type, bit count and the two variable-length
 * credentials after them. The auxiliary part's position depends on the primary credential's
 * length, so both reading and writing compute it from that length.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.sargent.exception.UnparsableDataException;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamField;
import com.assaabloy.shared.dsr.sargent.r3.response.UpstreamDataField;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

import java.util.List;

/**
 * A declined-access record: record number (2 bytes), time (6), user position (2), primary
 * credential type (1), its bit count (1), its length (1) and bytes, auxiliary credential type
 * (1), its length (1) and bytes. A record of only the record number ends a dump. In a list of
 * fields the record is the data of the UPSTREAMFIELD_DECLINEDRECORD fields.
 */
public class DeclinedLogFieldParser implements FieldParser<DeclinedRecord> {
    /**
     * Offset of the primary credential bytes: 2 record number + 6 time + 2 user + 1 type + 1 bit
     * count + 1 length = 13. The length sits at 12.
     */
    private static final int PRIMARY = 13;
    private DeclinedRecord value;

    public DeclinedLogFieldParser() {
    }

    public DeclinedLogFieldParser(DeclinedRecord value) {
        this.value = value;
    }

    @Override
    public DeclinedRecord getValue() {
        return value;
    }

    @Override
    public void loadFromByteArray(byte[] data) {
        // The minimum of 15 is a record with an empty primary credential plus the auxiliary type
        // and length bytes.
        LogRecordBytes bytes = new LogRecordBytes(data, PRIMARY + 2);
        // A record number alone ends a dump; every other field is null.
        if (data.length == 2) {
            value = new DeclinedRecord(bytes.recordNumber(), null, null, null, null, null, null, null);
            return;
        }
        int primaryLength = ByteUtils.unsignedByteToInt(data[PRIMARY - 1]);
        int aux = PRIMARY + primaryLength;
        // With primary length 4, for example, aux is 17, the aux length byte is at 18 and its
        // bytes start at 19. The record must then be exactly 19 plus that length. The first test
        // keeps data[aux + 1] in range.
        if (data.length < aux + 2 || data.length != aux + 2 + ByteUtils.unsignedByteToInt(data[aux + 1])) {
            throw new UnparsableDataException("Invalid declined record: " + HexStringUtils.toHex(data, " "));
        }
        value = new DeclinedRecord(bytes.recordNumber(), bytes.date(), bytes.unsigned(8, 2), bytes.unsigned(10, 1),
                bytes.unsigned(11, 1), HexStringUtils.toHex(bytes.bytes(PRIMARY, primaryLength)), bytes.unsigned(aux, 1),
                HexStringUtils.toHex(bytes.bytes(aux + 2, data.length - aux - 2)));
    }

    @Override
    public void loadFromUpstreamDataField(List<UpstreamDataField> fields) {
        loadFromByteArray(FieldParser.joinData(fields, UpstreamField.UPSTREAMFIELD_DECLINEDRECORD));
    }

    @Override
    public byte[] toByteArray() {
        // A null date marks the end-of-dump record, written as just the record number.
        if (value.getDate() == null) {
            return new LogRecordBytes(value, 2).toByteArray();
        }
        byte[] primary = HexStringUtils.toByteArray(value.getPrimaryCredential());
        byte[] aux = HexStringUtils.toByteArray(value.getAuxCredential());
        int auxOffset = PRIMARY + primary.length;
        // The array is sized from both credential lengths, and the put offsets mirror those read
        // in loadFromByteArray.
        byte[] result = new LogRecordBytes(value, auxOffset + 2 + aux.length).put(8, 2, value.getUserNumber())
                .put(10, 1, value.getPrimaryCredentialType()).put(11, 1, value.getPrimaryCredentialBits())
                .put(12, 1, primary.length).put(auxOffset, 1, value.getAuxCredentialType())
                .put(auxOffset + 1, 1, aux.length).toByteArray();
        // Credential bytes are copied in last, straight into the array LogRecordBytes returned,
        // since put writes only numbers.
        System.arraycopy(primary, 0, result, PRIMARY, primary.length);
        System.arraycopy(aux, 0, result, auxOffset + 2, aux.length);
        return result;
    }
}
