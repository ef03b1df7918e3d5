package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.AddTestDialog;

/**
 * A field of a barcode: its name and the characters start (first) to stop (after the last) it
 * takes from the scanned code.
 */
public class BarcodeField {

    private final String name;
    private final String startIndex;
    private final String stopIndex;

    public BarcodeField(String name, String startIndex, String stopIndex) {
        this.name = name;
        this.startIndex = startIndex;
        this.stopIndex = stopIndex;
    }

    public String getName() {
        return name;
    }

    public String getStartIndex() {
        return startIndex;
    }

    public String getStopIndex() {
        return stopIndex;
    }
}
