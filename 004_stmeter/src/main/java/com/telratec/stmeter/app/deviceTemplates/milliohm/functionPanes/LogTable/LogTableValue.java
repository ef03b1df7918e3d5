package com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LogTable;

import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LogTable.tableValue.TableValue;

/**
 * A row of the log table, as in the LCR meter's: the time of the measurement ("modus") and the
 * two measured values. The table's columns read the properties "modus", "value1" and "value2".
 */
public class LogTableValue extends com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.LogTableValue implements TableValue {

    public LogTableValue(String modus, String value1, String value2) {
        super(modus, value1, value2);
    }
}
