package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.sargent.exception.UnparsableDataException;
import com.assaabloy.shared.dsr.sargent.model.Calendar;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

/**
 * A calendar's days: twelve months of four bytes, bit (d - 1) of a month, low bit of byte 0
 * first, set for an active day d. Read from a DEFINECALENDAR payload, the calendar number comes
 * first.
 */
public class CalendarFieldParser implements FieldParser<Calendar> {
    private Calendar value;

    public CalendarFieldParser() {
    }

    public CalendarFieldParser(Calendar value) {
        this.value = value;
    }

    @Override
    public Calendar getValue() {
        return value;
    }

    /**
     * Reads the calendar number (1 byte) and the 48 bytes of days.
     */
    @Override
    public void loadFromByteArray(byte[] data) {
        if (data.length != 49) {
            throw new UnparsableDataException("A calendar needs 49 bytes, got " + data.length);
        }
        value = new Calendar();
        value.setCalendarNumber(ByteUtils.unsignedByteToInt(data[0]));
        for (int month = 0; month < 12; month++) {
            for (int day = 0; day < 32; day++) {
                if ((data[1 + 4 * month + day / 8] & 1 << (day % 8)) != 0) {
                    value.setDay(month, day + 1, true);
                }
            }
        }
    }

    @Override
    public byte[] toByteArray() {
        return value.getMonthsAsByteArray();
    }
}
