package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamField;
import com.assaabloy.shared.dsr.sargent.r3.response.UpstreamDataField;

import java.util.List;

/**
 * An event log record: record number (2 bytes), time (6), event code (1), user position (2). A
 * record of only the record number ends a dump. In a list of fields (V2 dumps and remote records)
 * the record is the data of the UPSTREAMFIELD_EVENTLOGRECORD fields.
 */
public class EventLogFieldParser implements FieldParser<EventLogRecord> {
    private EventLogRecord value;

    public EventLogFieldParser() {
    }

    public EventLogFieldParser(EventLogRecord value) {
        this.value = value;
    }

    @Override
    public EventLogRecord getValue() {
        return value;
    }

    @Override
    public void loadFromByteArray(byte[] data) {
        LogRecordBytes bytes = new LogRecordBytes(data, 11);
        value = new EventLogRecord(bytes.recordNumber(), bytes.date(), bytes.unsigned(8, 1), bytes.unsigned(9, 2));
    }

    @Override
    public void loadFromUpstreamDataField(List<UpstreamDataField> fields) {
        loadFromByteArray(FieldParser.joinData(fields, UpstreamField.UPSTREAMFIELD_EVENTLOGRECORD));
    }

    @Override
    public byte[] toByteArray() {
        return new LogRecordBytes(value, 11).put(8, 1, value.getEventNumber()).put(9, 2, value.getUserNumber())
                .toByteArray();
    }
}
