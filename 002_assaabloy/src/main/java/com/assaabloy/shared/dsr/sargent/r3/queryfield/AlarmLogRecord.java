package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.sargent.r3.generated.AlarmID;

import java.util.Date;

/**
 * An alarm log record: record number, time, alarm code, user position.
 */
public class AlarmLogRecord implements LogRecord {
    private final Integer recordNumber;
    private final Date date;
    private final Integer alarmNumber;
    private final Integer userNumber;

    public AlarmLogRecord(Integer recordNumber, Date date, Integer alarmNumber, Integer userNumber) {
        this.recordNumber = recordNumber;
        this.date = date;
        this.alarmNumber = alarmNumber;
        this.userNumber = userNumber;
    }

    @Override
    public Integer getRecordNumber() {
        return recordNumber;
    }

    @Override
    public Date getDate() {
        return date;
    }

    /**
     * The alarm of the alarm code, or null for a code this server does not know.
     */
    public AlarmID getAlarmId() {
        return alarmNumber == null ? null : AlarmID.intToEnum(alarmNumber);
    }

    public Integer getAlarmNumber() {
        return alarmNumber;
    }

    @Override
    public Integer getUserNumber() {
        return userNumber;
    }

    @Override
    public String toString() {
        return "AlarmLogRecord[" + recordNumber + ", " + date + ", " + getAlarmId() + "(" + alarmNumber + "), user "
                + userNumber + "]";
    }
}
