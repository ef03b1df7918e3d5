package com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LoggingControl;

import java.sql.Timestamp;
import java.util.Objects;

/**
 * One reply of the meter as the logging pane received it ("+1.23450E-02" or "+1.23450E-02,+2.35000E+01"),
 * with the time it was taken from the serial port's replies. Two are equal if both the reply and
 * the time are.
 */
public class TempMeasVal {

    private final String measValStr;
    private final Timestamp timestamp;

    public TempMeasVal(String measValStr) {
        this.measValStr = measValStr;
        this.timestamp = new Timestamp(System.currentTimeMillis());
    }

    public String getMeasValStr() {
        return measValStr;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TempMeasVal && measValStr.equals(((TempMeasVal) other).measValStr)
                && timestamp.equals(((TempMeasVal) other).timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(measValStr, timestamp);
    }
}
