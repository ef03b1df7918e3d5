package com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LogTable.tableValue;

/**
 * A row of the milliohm meter's log table; the same type as a row of the LCR meter's.
 */
public interface TableValue extends com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.tableValue.TableValue {
}
