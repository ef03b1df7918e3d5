package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.tableValue.TableValue;

/**
 * A row of the log table: the time, frequency or voltage of the measurement ("modus") and the two
 * measured values. The table's columns read the properties "modus", "value1" and "value2".
 */
public class LogTableValue implements TableValue {

    private final String modus;
    private final String value1;
    private final String value2;

    public LogTableValue(String modus, String value1, String value2) {
        this.modus = modus;
        this.value1 = value1;
        this.value2 = value2;
    }

    public String getModus() {
        return modus;
    }

    public String getValue1() {
        return value1;
    }

    public String getValue2() {
        return value2;
    }
}
