package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps;

import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.HPBarcodeField;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestScanBarCode;

import java.util.List;

import javafx.scene.control.TreeItem;

/**
 * A barcode step of a hipot test plan; it also keeps the whole code last scanned.
 */
public class HPTestScanBarCode extends TestScanBarCode {

    /** the whole code last scanned */
    public String completeCode;

    public HPTestScanBarCode(String name, List<HPBarcodeField> fields) {
        super(name, fields);
    }

    public List<TreeItem<String>> getItems() {
        return items;
    }
}
