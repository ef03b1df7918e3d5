package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps;

import javafx.scene.control.TreeItem;

/**
 * A field of the protocol (e.g. an order number): a standard value, or one the user enters when
 * the plan runs. The step's value is the field's name.
 */
public class TestProtocolAttribut extends TreeItem<String> {

    /**
     * "Standard value: X" (its toString() is X alone, what the edit dialog shows); null when the
     * user enters the value.
     */
    public TreeItem<String> standardVal;
    private String inputValue;

    public TestProtocolAttribut(String name, String standardVal) {
        setItems(name, standardVal);
    }

    public void setItems(String name, String standardVal) {
        setValue(name);
        this.standardVal = standardVal.isEmpty() ? null : new TreeItem<String>("Standard value: " + standardVal) {
            @Override
            public String toString() {
                return standardVal;
            }
        };
        if (this.standardVal == null) {
            getChildren().clear();
        } else {
            getChildren().setAll(this.standardVal);
        }
    }

    /**
     * @return the name, as a choice of the Filename step shows it.
     */
    @Override
    public String toString() {
        return getValue();
    }

    public String getInputValue() {
        return inputValue;
    }

    public void setInputValue(String inputValue) {
        this.inputValue = inputValue;
    }
}
