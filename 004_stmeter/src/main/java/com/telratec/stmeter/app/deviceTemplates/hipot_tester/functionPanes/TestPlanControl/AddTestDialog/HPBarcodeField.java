package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.AddTestDialog.BarcodeField;

/**
 * A field of a barcode in a hipot test plan, as in the LCR meter's test plans.
 */
public class HPBarcodeField extends BarcodeField {

    public HPBarcodeField(String name, String startIndex, String stopIndex) {
        super(name, startIndex, stopIndex);
    }
}
