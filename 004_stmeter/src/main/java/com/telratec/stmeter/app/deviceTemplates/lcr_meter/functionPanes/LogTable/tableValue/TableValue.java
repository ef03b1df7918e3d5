package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.tableValue;

/**
 * A row of a log table.
 */
public interface TableValue {
}
