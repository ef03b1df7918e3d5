package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.sargent.r3.generated.Event;

import java.util.Date;

/**
 * An event log record: record number, time, event code, user position.
 */
public class EventLogRecord implements LogRecord {
    private final Integer recordNumber;
    private final Date date;
    private final Integer eventNumber;
    private final Integer userNumber;

    public EventLogRecord(Integer recordNumber, Date date, Integer eventNumber, Integer userNumber) {
        this.recordNumber = recordNumber;
        this.date = date;
        this.eventNumber = eventNumber;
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
     * The event of the event code, or null for a code this server does not know.
     */
    public Event getEvent() {
        return eventNumber == null ? null : Event.intToEnum(eventNumber);
    }

    public Integer getEventNumber() {
        return eventNumber;
    }

    @Override
    public Integer getUserNumber() {
        return userNumber;
    }

    @Override
    public String toString() {
        return "EventLogRecord[" + recordNumber + ", " + date + ", " + getEvent() + "(" + eventNumber + "), user "
                + userNumber + "]";
    }
}
