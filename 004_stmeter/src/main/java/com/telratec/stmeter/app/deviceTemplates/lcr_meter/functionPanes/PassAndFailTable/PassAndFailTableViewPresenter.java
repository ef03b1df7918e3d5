package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.PassAndFailTable;

import com.telratec.stmeter.utils.SerialPortHandler;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Presenter of the comparator's result: PASS or FAIL of the last measurement and the nine bins
 * with their limits and counts. The meter sends the bin of a measurement as the last field of
 * its reading ("value1,value2,status,bin"; "value,status,bin" for dcr), 0 when no bin holds it.
 */
public class PassAndFailTableViewPresenter implements Initializable {

    @FXML
    private TableView<PassAndFailTableValue> tableView;
    @FXML
    private Label lblResult;

    private final SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
    private final ObservableList<PassAndFailTableValue> tableValues = FXCollections.observableArrayList();
    /** Code of the meter's measurement function, e.g. "cpd". */
    private String funcStr = "cpd";

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        String[][] columns = {{"Bin", "bin"}, {"High limit", "highLimit"}, {"Low limit", "lowLimit"}, {"Count", "count"}};
        for (String[] column : columns) {
            TableColumn<PassAndFailTableValue, Object> tableColumn = new TableColumn<>(column[0]);
            tableColumn.setCellValueFactory(new PropertyValueFactory<>(column[1]));
            tableColumn.setMinWidth(150);
            tableView.getColumns().add(tableColumn);
        }
        tableView.setItems(tableValues);
        resetBins();
    }

    public void resetLabel() {
        lblResult.setText("-");
        lblResult.setStyle("");
    }

    /**
     * ..unsets the limits and counts of all nine bins.
     */
    public void resetBins() {
        tableValues.clear();
        for (int i = 1; i <= 9; i++) {
            tableValues.add(new PassAndFailTableValue(String.valueOf(i)));
        }
    }

    public void addBin(String binNo, String highLimit, String lowLimit) {
        tableValues.get(Integer.parseInt(binNo) - 1).setLimits(highLimit, lowLimit);
        tableView.refresh();
    }

    public void setFuncStr(String funcStr) {
        this.funcStr = funcStr;
    }

    public List<PassAndFailTableValue> getTableValues() {
        return tableValues;
    }

    public List<TableColumn<PassAndFailTableValue, ?>> getTableCols() {
        return tableView.getColumns();
    }

    /**
     * ..reads the bin of the reading the meter sent, counts it and shows PASS (bin 1..9) or FAIL.
     */
    public void readAndSetMeasDispValues() {
        if (spHandler.getValues().isEmpty()) {
            lblResult.setText("No result");
            return;
        }
        String[] fields = spHandler.getValues().get(0).split(",");
        int binField = funcStr.equals("dcr") ? 2 : 3;
        if (fields.length <= binField) {
            lblResult.setText("No result");
            spHandler.resetValues();
            return;
        }
        int bin = Integer.parseInt(fields[binField].trim());
        if (bin > 0) {
            tableValues.get(bin - 1).countUp();
            lblResult.setText("PASS (Bin " + bin + ")");
            lblResult.setStyle("-fx-text-fill: green;");
        } else {
            lblResult.setText("FAIL");
            lblResult.setStyle("-fx-text-fill: red;");
        }
        tableView.refresh();
        spHandler.resetValues();
    }
}
