/*
 * Converts log records dumped from the lock into the system's LogEntry objects. Event, declined
 * and alarm records each have a single-record method and a list overload that applies it in input
 * order. Each entry is built through LogEntryBuilder with a CONTROLLER origin and the record's
 * date. Event and alarm conversions return null for records they cannot or should not map, and
 * their list overloads drop those, so the result can be shorter than the input; declined records
 * always give one entry each.
 */
package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.log.LogEntryBuilder;
import com.assaabloy.shared.dsr.model.internal.log.LogFamily;
import com.assaabloy.shared.dsr.model.internal.log.LogOrigin;
import com.assaabloy.shared.dsr.model.internal.log.LogOriginType;
import com.assaabloy.shared.dsr.sargent.log.LogMapperSxPx;
import com.assaabloy.shared.dsr.sargent.r3.generated.Event;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.AlarmLogRecord;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.DeclinedRecord;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.EventLogRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SargentLogParser {
    private static final Logger LOGGER = LogManager.getLogger(SargentLogParser.class);

    /**
     * Utility to convert from lock log type to our own.
     * 
     * @param eventLogRecord
     * @return LogEntry, or null if the event is unknown or ignored
     */
    static LogEntry parseEventLogRecord(EventLogRecord eventLogRecord) {
        // Stays null unless the event passes all three checks below.
        LogEntry logEntry = null;
        // A null event means the lock sent an event number with no known Event; only the raw
        // number is logged.
        if (eventLogRecord.getEvent() == null) {
            LOGGER.error("Unknown Event Received from the lock. Event Number = " + eventLogRecord.getEventNumber());
        } else if (Event.EVENT_LAST.equals(eventLogRecord.getEvent())) {
            LOGGER.error("Event Last Received from the lock. Event Number = " + eventLogRecord.getEventNumber());
        } else if (LogMapperSxPx.ignoredEvent(eventLogRecord.getEvent())) {
            LOGGER.error("Ignored Event Received from the lock. Event Number = " + eventLogRecord.getEventNumber());
        } else {
            LogOrigin logOrigin = new LogOrigin();
            logOrigin.setLogOriginType(LogOriginType.CONTROLLER);
            // Event entries go in the GENERAL family with a code mapped by
            // LogMapperSxPx.convertEvent. The user number must be non-null because it is read with
            // longValue, and the lock's own event name is kept as proprietaryCode.
            LogEntryBuilder logEntryBuilder = new LogEntryBuilder(LogFamily.GENERAL,
                    LogMapperSxPx.convertEvent(eventLogRecord.getEvent()), logOrigin, eventLogRecord.getDate());
            logEntryBuilder.addIntData("userNumber", eventLogRecord.getUserNumber().longValue());
            logEntryBuilder.addStringData("proprietaryCode", eventLogRecord.getEvent().toString());
            logEntry = logEntryBuilder.getLogEntry();
        }
        return logEntry;        
    }
    
    static List<LogEntry> parseEventLogRecord(List<EventLogRecord> logRecord) {
        // Sized to the input and filled in input order; null results are skipped, so for example
        // three records with one unknown event give two entries.
        List<LogEntry> logEventList = new ArrayList<>(logRecord.size());

        for (EventLogRecord eventLogRecord : logRecord) {
            LogEntry logEntry = parseEventLogRecord(eventLogRecord);
            if (logEntry != null) {
                logEventList.add(logEntry);
            }
        }
        return logEventList;
    }
    /**
     * Utility to convert from lock log type to our own.
     * 
     * @param declinedRecord
     * @return LogEntry
     */
    static LogEntry parseDeclinedRecord(DeclinedRecord declinedRecord) {
        LogOrigin logOrigin = new LogOrigin();
        logOrigin.setLogOriginType(LogOriginType.CONTROLLER);
        // Every declined record becomes an ACCESS_DENIED entry in the ACCESS family; nothing is
        // filtered, so this method never returns null.
        LogEntryBuilder logEntryBuilder = new LogEntryBuilder(LogFamily.ACCESS, 
                LogCode.ACCESS_DENIED, logOrigin, declinedRecord.getDate());
        logEntryBuilder.addIntData("userNumber", declinedRecord.getUserNumber().longValue());
        // Credential strings are stored as given, while the user number and both credential types
        // must be non-null because they are read with longValue and toString.
        logEntryBuilder.addStringData("primaryCredential", declinedRecord.getPrimaryCredential());
        logEntryBuilder.addStringData("auxCredential", declinedRecord.getAuxCredential());
        logEntryBuilder.addStringData("primaryCredentialType", declinedRecord.getPrimaryCredentialType().toString());
        logEntryBuilder.addStringData("auxCredentialType", declinedRecord.getAuxCredentialType().toString());
        // A missing bit count is stored as "0" rather than left out.
        logEntryBuilder.addStringData("primaryCredentialBits", 
                declinedRecord.getPrimaryCredentialBits() != null 
                ? declinedRecord.getPrimaryCredentialBits().toString() 
                : "0" );

        return logEntryBuilder.getLogEntry();
    }
    
    static List<LogEntry> parseDeclinedRecord(List<DeclinedRecord> logRecord) {
        // One entry per input record, in the same order, since the single-record method never
        // returns null.
        List<LogEntry> logEventList = new ArrayList<>(logRecord.size());

        for (DeclinedRecord declinedRecord : logRecord) {
            LogEntry logEntry = parseDeclinedRecord(declinedRecord);
            logEventList.add(logEntry);
        }
        return logEventList;
    }


    /**
     * Utility to convert from lock log type to our own.
     * 
     * @param alarmLogRecord
     * @return LogEntry, or null if the alarm is unknown or ignored
     */
    static LogEntry parseAlarmLogRecord(AlarmLogRecord alarmLogRecord) {
        // A null alarm id marks an alarm number with no known mapping; such alarms and ignored
        // ones are logged and give null.
        if (alarmLogRecord.getAlarmId() == null) {
            LOGGER.error("Unknown alarm received from the lock. Alarm Number = " + alarmLogRecord.getAlarmNumber());
            return null;
        } else if (LogMapperSxPx.ignoredAlarm(alarmLogRecord.getAlarmId())) {
            LOGGER.error("Ignored alarm received from the lock. Alarm id = " + alarmLogRecord.getAlarmId());
            return null;
        }

        LogEntry logEntry = new LogEntry();
        // The alarm code comes from LogMapperSxPx.convertAlarm and is passed to the builder in the
        // ALARM family; the alarm id is kept as proprietaryCode and the user number must be
        // non-null.
        logEntry.setCode(LogMapperSxPx.convertAlarm(alarmLogRecord.getAlarmId()));
        LogOrigin logOrigin = new LogOrigin();
        logOrigin.setLogOriginType(LogOriginType.CONTROLLER);
        LogEntryBuilder logEntryBuilder = new LogEntryBuilder(LogFamily.ALARM, 
                logEntry.getCode(), logOrigin, alarmLogRecord.getDate());
        logEntryBuilder.addIntData("userNumber", alarmLogRecord.getUserNumber().longValue());
        logEntryBuilder.addStringData("proprietaryCode", alarmLogRecord.getAlarmId().toString());
        return logEntryBuilder.getLogEntry();
    }
    
    static List<LogEntry> parseAlarmRecord(List<AlarmLogRecord> logRecord) {
        // Same filtering as the event list: null results for unknown or ignored alarms are left
        // out, and order is kept.
        List<LogEntry> logEventList = new ArrayList<>(logRecord.size());

        for (AlarmLogRecord alarmLogRecord : logRecord) {
            LogEntry logEntry = parseAlarmLogRecord(alarmLogRecord);
            if (logEntry != null) {
                logEventList.add(logEntry);
            }
        }
        return logEventList;
    }
}
