package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps;

import javafx.scene.control.TreeItem;

/**
 * A pause in the test plan: for a number of seconds, or until the user confirms.
 */
public class TestPause extends TreeItem<String> {

    /**
     * "Continue after: 5 s"; its value is null (and it is not shown) when the pause waits for
     * confirmation.
     */
    public TreeItem<String> continueAfter;

    /**
     * @param continueAfter seconds to wait, e.g. "5"; "" waits for confirmation
     */
    public TestPause(String name, String continueAfter) {
        setItems(name, continueAfter);
    }

    public void setItems(String name, String continueAfter) {
        setValue(name);
        this.continueAfter = new TreeItem<>(continueAfter.isEmpty() ? null : "Continue after: " + continueAfter + " s");
        if (continueAfter.isEmpty()) {
            getChildren().clear();
        } else {
            getChildren().setAll(this.continueAfter);
        }
    }
}
