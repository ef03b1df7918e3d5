package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import java.util.Date;

/**
 * A lock date and time without seconds: five bytes, year - 2000, month, day, hour, minute.
 */
public class DateTimeFieldNoSecondParser extends DateTimeFieldParser {

    public DateTimeFieldNoSecondParser() {
        this(null);
    }

    public DateTimeFieldNoSecondParser(Date value) {
        super(value, 5);
    }

    public static DateTimeFieldNoSecondParser parseDateTimeData(byte[] data) {
        DateTimeFieldNoSecondParser parser = new DateTimeFieldNoSecondParser();
        parser.loadFromByteArray(data);
        return parser;
    }
}
