package com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBias;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.TableExport;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.UnitCalc;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Presenter of the table of the DC bias sweep: one row per bias current of the external source
 * with the two values the meter measured at it.
 */
public class DCBiasPresenter implements Initializable {

    @FXML
    private TableView<String[]> tableView;

    private final SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
    private final ObservableList<String[]> rows = FXCollections.observableArrayList();
    /** Code of the measurement function of the rows, e.g. "lsq". */
    private String functionStr = "lsq";

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        for (int i = 0; i < 3; i++) {
            final int index = i;
            TableColumn<String[], String> column = new TableColumn<>();
            column.setCellValueFactory(row -> new ReadOnlyStringWrapper(row.getValue()[index]));
            column.setMinWidth(200);
            tableView.getColumns().add(column);
        }
        tableView.setItems(rows);
        setHeaders();
    }

    private void setHeaders() {
        String[] names = FunctionUtils.getFunctions(functionStr);
        String[] units = FunctionUtils.getUnits(functionStr);
        tableView.getColumns().get(0).setText("Current [A]");
        tableView.getColumns().get(1).setText(names[0] + " [" + units[0] + "]");
        tableView.getColumns().get(2).setText(names[1] + " [" + units[1] + "]");
    }

    public ObservableList<String[]> getTableValues() {
        return rows;
    }

    public void clearTableView() {
        rows.clear();
    }

    /**
     * ..adds the meter's last reading as the row of the bias current (call on the JavaFX thread).
     * @param functionCode the meter's measurement function, e.g. "lsq"
     */
    public void readAndSetTableValues(double current, String functionCode) {
        if (!functionCode.equals(functionStr)) {
            functionStr = functionCode;
            setHeaders();
        }
        if (spHandler.getValues().isEmpty()) {
            return;
        }
        String[] fields = spHandler.getValues().get(0).split(",");
        String value2 = functionStr.equals("dcr") ? "" : UnitCalc.calcVal(fields[1], false, FunctionUtils.getUnits(functionStr)[1])[0];
        rows.add(new String[]{String.valueOf(current), UnitCalc.calcVal(fields[0], false, FunctionUtils.getUnits(functionStr)[0])[0], value2});
        spHandler.resetValues();
    }

    public void showSaveDialog() {
        TableExport.showSaveDialog("DC bias sweep: " + FunctionUtils.getFunctionDispString(functionStr), tableView);
    }
}
