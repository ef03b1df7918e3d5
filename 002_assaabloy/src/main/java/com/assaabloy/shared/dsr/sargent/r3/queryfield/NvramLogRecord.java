package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import java.util.Date;

/**
 * One block of an NVRAM image dump: its record number and its bytes.
 */
public class NvramLogRecord implements LogRecord {
    private final Integer recordNumber;
    private final byte[] responseArray;

    public NvramLogRecord(Integer recordNumber, byte[] responseArray) {
        this.recordNumber = recordNumber;
        this.responseArray = responseArray;
    }

    @Override
    public Integer getRecordNumber() {
        return recordNumber;
    }

    /**
     * NVRAM blocks carry no time.
     */
    @Override
    public Date getDate() {
        return null;
    }

    /**
     * NVRAM blocks belong to no user.
     */
    @Override
    public Integer getUserNumber() {
        return null;
    }

    public byte[] getResponseArray() {
        return responseArray;
    }

    @Override
    public String toString() {
        return "NvramLogRecord[" + recordNumber + ", " + responseArray.length + " bytes]";
    }
}
