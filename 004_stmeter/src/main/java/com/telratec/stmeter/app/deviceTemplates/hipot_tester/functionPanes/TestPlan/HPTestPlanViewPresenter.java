/*
 * Fills the hipot test plan's result table and two line charts. The base presenter creates rows
 * through newTableValue, so each row is an HPTestPlanTableValue with a highest voltage and a list
 * of readings. The charts plot the selected row's voltage and measured value against time. They
 * are redrawn on every selection change and on every refresh made on the FX thread.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan.TestPlanViewPresenter;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;

/**
 * The hipot test plan's graphic view: as the LCR meter's, with each device step's highest voltage
 * and, for the row chosen in the table, the voltage and the measured value over the step's time.
 */
public class HPTestPlanViewPresenter extends TestPlanViewPresenter<HPTestPlanTableValue> {

    @FXML
    LineChart<Number, Number> chartVoltage;
    @FXML
    LineChart<Number, Number> chartValue;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        tableView.getSelectionModel().selectedItemProperty().addListener((observable, oldRow, row) -> showMeasVals());
    }

    @Override
    protected HPTestPlanTableValue newTableValue(String stepName, String type) {
        return new HPTestPlanTableValue(stepName, type);
    }

    @Override
    public void addTableValue(String stepName, String type, boolean isDeviceStep) {
        super.addTableValue(stepName, type, isDeviceStep);
        if (!isDeviceStep) {
            // The row just added is taken as the last one in the list. A row that is not a device
            // step shows an empty highest voltage instead of the default "-".
            getTableValues().get(getTableValues().size() - 1).setMaxVoltage("");
        }
    }

    /**
     * @param highLimit e.g. "High Limit: 1 mA"
     */
    public void setLblLimitsValuesAndUnits(String highLimit, String lowLimit) {
        lblHighLimit.setText(highLimit);
        lblLowLimit.setText(lowLimit);
    }

    @Override
    public void refreshTableView() {
        super.refreshTableView();
        // Charts may only change on the FX thread. A refresh from the worker thread updates only
        // the table, and the charts catch up at the next selection or FX-thread refresh.
        if (Platform.isFxApplicationThread()) {
            showMeasVals();
        }
    }

    @Override
    public void resetResults() {
        for (HPTestPlanTableValue value : getTableValues()) {
            value.getMeasVals().clear();
            // Device rows go back to "-", the value a new row starts with; other rows go back to
            // "", as addTableValue leaves them.
            value.setMaxVoltage(value.getType().startsWith("Device") ? "-" : "");
        }
        super.resetResults();
    }

    /**
     * ..shows the readings of the row chosen in the table.
     */
    private void showMeasVals() {
        XYChart.Series<Number, Number> voltage = new XYChart.Series<>();
        XYChart.Series<Number, Number> value = new XYChart.Series<>();
        HPTestPlanTableValue row = tableView.getSelectionModel().getSelectedItem();
        if (row != null) {
            // measVals is a copy-on-write list, so this loop reads a snapshot while the worker
            // keeps adding. Each reading {time, voltage, value} puts time on the x axis of both
            // charts.
            for (Number[] measVal : row.getMeasVals()) {
                voltage.getData().add(new XYChart.Data<>(measVal[0], measVal[1]));
                value.getData().add(new XYChart.Data<>(measVal[0], measVal[2]));
            }
        }
        // With no row selected both series are empty, so setAll clears the charts instead of
        // leaving the previous row's curves.
        chartVoltage.getData().setAll(voltage);
        chartValue.getData().setAll(value);
    }
}
