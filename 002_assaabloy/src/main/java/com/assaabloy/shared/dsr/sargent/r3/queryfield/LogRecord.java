package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import java.util.Date;

/**
 * One record of a lock log. Record number 0xFFFF ends a log dump.
 */
public interface LogRecord {

    Integer getRecordNumber();

    Date getDate();

    Integer getUserNumber();
}
