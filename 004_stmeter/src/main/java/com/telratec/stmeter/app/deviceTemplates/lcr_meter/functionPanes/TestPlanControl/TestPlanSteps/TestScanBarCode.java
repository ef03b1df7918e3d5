package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.AddTestDialog.BarcodeField;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TreeItem;

/**
 * A barcode the user scans when the plan runs. Each field takes the characters start..stop of
 * the code; its item reads "name [start-stop]", and ": part" once scanned.
 */
public class TestScanBarCode extends TreeItem<String> {

    public List<TreeItem<String>> items = new ArrayList<>();

    public TestScanBarCode(String name, List<? extends BarcodeField> fields) {
        setValue(name);
        setFields(fields);
    }

    /**
     * @return the name, as a choice of the Filename step shows it.
     */
    @Override
    public String toString() {
        return getValue();
    }

    public void setFields(List<? extends BarcodeField> fields) {
        items = new ArrayList<>();
        for (BarcodeField field : fields) {
            items.add(new TreeItem<>(field.getName() + " [" + field.getStartIndex() + "-" + field.getStopIndex() + "]"));
        }
        getChildren().setAll(items);
    }
}
