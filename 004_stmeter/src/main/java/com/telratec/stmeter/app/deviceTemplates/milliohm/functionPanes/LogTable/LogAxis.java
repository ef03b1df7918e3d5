package com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LogTable;

/**
 * The LCR meter's logarithmic (base 10) number axis between two positive bounds.
 */
public class LogAxis extends com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.LogAxis {

    public LogAxis(double lowerBound, double upperBound) {
        super(lowerBound, upperBound);
    }
}
