package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.Filename;

/**
 * How a hipot protocol's file is named, as in the LCR meter's test plans; in the Barcode mode it
 * is the whole code scanned.
 */
public class HPFilename extends Filename {

    public HPFilename(String mode) {
        super(mode);
    }

    public HPFilename(String mode, String prefix, int nr, int inc) {
        super(mode, prefix, nr, inc);
    }

    public HPFilename(String mode, HPTestScanBarCode barcode) {
        super(mode, barcode);
    }

    public HPFilename(String mode, HPTestProtocolAttribut attribute) {
        super(mode, attribute);
    }

    @Override
    public String getFilename(String lastPath) {
        return mode.equals("Barcode") ? ((HPTestScanBarCode) barcode).completeCode : super.getFilename(lastPath);
    }
}
