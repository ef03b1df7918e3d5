package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.sargent.exception.UnparsableDataException;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

import java.util.Date;

/**
 * The bytes of a log record: the record number (2 bytes) and the time (6 bytes) first, then the
 * fields of the record's kind. A record of the record number alone ends a dump.
 */
class LogRecordBytes {
    private final byte[] data;
    private final boolean complete;

    /**
     * For reading: data must hold the record number alone or at least the given length.
     */
    LogRecordBytes(byte[] data, int length) {
        if (data.length != 2 && data.length < length) {
            throw new UnparsableDataException("Log record too short: " + HexStringUtils.toHex(data, " "));
        }
        this.data = data;
        this.complete = data.length >= length;
    }

    /**
     * For writing: the record number and time of the record, the rest to be put.
     */
    LogRecordBytes(LogRecord record, int length) {
        this.complete = record.getDate() != null;
        this.data = new byte[complete ? length : 2];
        put(0, 2, record.getRecordNumber());
        if (complete) {
            System.arraycopy(DateTimeFieldParser.toBytes(record.getDate(), 6), 0, data, 2, 6);
        }
    }

    Integer recordNumber() {
        return ByteUtils.unsignedShortToInt(data);
    }

    Date date() {
        return complete ? DateTimeFieldParser.toDate(data, 2, 6) : null;
    }

    Integer unsigned(int offset, int length) {
        return complete ? (int) ByteUtils.unsignedToLong(data, offset, length) : null;
    }

    byte[] bytes(int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(data, offset, result, 0, length);
        return result;
    }

    LogRecordBytes put(int offset, int length, Integer value) {
        if (offset < data.length) {
            System.arraycopy(ByteUtils.longToByteArray(value, length), 0, data, offset, length);
        }
        return this;
    }

    byte[] toByteArray() {
        return data;
    }
}
