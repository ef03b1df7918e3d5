/*
 * Converts between a Date and the lock's byte form, using the JVM's default time zone both ways.
 * loadFromByteArray and toByteArray hand off to the static toDate and toBytes, which log record
 * code also calls at an offset inside a record. The length field lets a subclass drop the seconds
 * byte.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.sargent.exception.UnparsableDataException;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * A lock date and time in the server's time zone: six bytes, year - 2000, month (1-12), day,
 * hour, minute, second. Month 0 stands for no date (null).
 */
public class DateTimeFieldParser implements FieldParser<Date> {
    /**
     * Fixed per instance: 6 here, 5 for the no-seconds form. The same count is read and written.
     */
    private final int length;
    private Date value;

    public DateTimeFieldParser() {
        this(null);
    }

    public DateTimeFieldParser(Date value) {
        this(value, 6);
    }

    protected DateTimeFieldParser(Date value, int length) {
        this.value = value;
        this.length = length;
    }

    @Override
    public Date getValue() {
        return value;
    }

    @Override
    public void loadFromByteArray(byte[] data) {
        value = toDate(data, 0, length);
    }

    @Override
    public byte[] toByteArray() {
        return toBytes(value, length);
    }

    /**
     * Reads a date of 5 (no seconds) or 6 bytes at the offset.
     */
    static Date toDate(byte[] data, int offset, int length) {
        if (data.length < offset + length) {
            throw new UnparsableDataException("A date needs " + length + " bytes, got " + (data.length - offset));
        }
        // Sized 6 for both forms, so with length 5 the seconds stay 0.
        int[] parts = new int[6];
        for (int i = 0; i < length; i++) {
            parts[i] = ByteUtils.unsignedByteToInt(data[offset + i]);
        }
        // Month 0 means no date. An all-zero field therefore reads as null, which matches what
        // toBytes writes for null.
        if (parts[1] == 0) {
            return null;
        }
        try {
            // Day and time values are checked by LocalDateTime. For example, year 24, month 2, day
            // 30 has no such day and ends in UnparsableDataException. A year byte spans 2000 to
            // 2255.
            LocalDateTime dateTime = LocalDateTime.of(2000 + parts[0], parts[1], parts[2], parts[3], parts[4], parts[5]);
            return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
        } catch (java.time.DateTimeException e) {
            throw new UnparsableDataException("Invalid date: " + e.getMessage());
        }
    }

    static byte[] toBytes(Date date, int length) {
        byte[] result = new byte[length];
        // A null date leaves every byte 0, which toDate reads back as null.
        if (date != null) {
            LocalDateTime dateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
            // The year is stored as its offset from 2000, so only 2000 to 2255 fit in the unsigned
            // byte. With length 5, the loop stops before the seconds.
            int[] parts = {dateTime.getYear() - 2000, dateTime.getMonthValue(), dateTime.getDayOfMonth(),
                    dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond()};
            for (int i = 0; i < length; i++) {
                result[i] = ByteUtils.intToByte(parts[i]);
            }
        }
        return result;
    }
}
