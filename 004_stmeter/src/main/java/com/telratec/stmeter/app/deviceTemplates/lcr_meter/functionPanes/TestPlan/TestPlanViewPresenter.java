package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

/**
 * The test plan's graphic view: the running step's function, limits and last reading above a
 * table with one row per step, in the order of the plan's steps.
 */
public class TestPlanViewPresenter<T extends TestPlanTableValue> implements Initializable {

    @FXML
    protected TableView<T> tableView;
    @FXML
    protected Label lblMeasFunc1;
    @FXML
    protected Label lblMeasFunc2;
    @FXML
    protected Label lblMeasValue1;
    @FXML
    protected Label lblMeasValue2;
    @FXML
    protected Label lblHighLimit;
    @FXML
    protected Label lblLowLimit;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    /**
     * ..adds a row for a step at the end of the table.
     * @param type "Device: Cp-D", "Pause", "Attribute", "Scan Barcode" or "Filename"
     */
    public void addTableValue(String stepName, String type, boolean isDeviceStep) {
        T value = newTableValue(stepName, type);
        if (!isDeviceStep) {
            value.setMinValue("");
            value.setMaxValue("");
        }
        tableView.getItems().add(value);
    }

    @SuppressWarnings("unchecked")
    protected T newTableValue(String stepName, String type) {
        return (T) new TestPlanTableValue(stepName, type);
    }

    /**
     * @return the rows, one per step, in the order of the plan's steps.
     */
    public ObservableList<T> getTableValues() {
        return tableView.getItems();
    }

    /**
     * ..shows the rows' changed values (on the JavaFX thread).
     */
    public void refreshTableView() {
        if (Platform.isFxApplicationThread()) {
            tableView.refresh();
        } else {
            Platform.runLater(this::refreshTableView);
        }
    }

    /**
     * ..clears the results of the last run.
     */
    public void resetResults() {
        for (T value : tableView.getItems()) {
            value.setResult("-");
            if (value.getType().startsWith("Device")) {
                value.setMinValue("-");
                value.setMaxValue("-");
            }
        }
        refreshTableView();
    }

    public void setLblMeasFunc(String function1, String function2) {
        lblMeasFunc1.setText(function1);
        lblMeasFunc2.setText(function2);
    }

    /**
     * @param highLimit e.g. "High Limit: 1.1 µF"
     * @param swapped   true: the limits hold for the second parameter
     */
    public void setLblLimitsValuesAndUnits(String highLimit, String lowLimit, boolean swapped) {
        String parameter = " (" + (swapped ? lblMeasFunc2 : lblMeasFunc1).getText() + ")";
        lblHighLimit.setText(highLimit + parameter);
        lblLowLimit.setText(lowLimit + parameter);
    }

    public void setLblMeasValueAndUnit(String value1, String unit1, String value2, String unit2) {
        lblMeasValue1.setText(value1 + " " + unit1);
        lblMeasValue2.setText(value2 + " " + unit2);
    }
}
