package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorTable;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.TableExport;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.UnitCalc;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Presenter of the PASS/FAIL table of the incremental comparator: one row per start with the
 * serial number, the measured values, the limits and PASS or FAIL from the bin the meter sends
 * with its reading (0: outside bin 1, the limits).
 */
public class IncrementalPassFailTablePresenter implements Initializable {

    @FXML
    private TableView<String[]> tableView;

    private final SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
    private final ObservableList<String[]> rows = FXCollections.observableArrayList();
    /** Code of the meter's measurement function, e.g. "cpd". */
    private String funcStr = "cpd";
    /** true puts the units into the cells instead of the column headers. */
    private boolean noUnitHeader = false;
    private String serialNumber = "";
    private String serialNumberPrefix = "";
    private String highLimit = "";
    private String lowLimit = "";

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        for (int i = 0; i < 6; i++) {
            final int index = i;
            TableColumn<String[], String> column = new TableColumn<>();
            column.setCellValueFactory(row -> new ReadOnlyStringWrapper(row.getValue()[index]));
            column.setMinWidth(130);
            tableView.getColumns().add(column);
        }
        tableView.setItems(rows);
        setHeaders();
    }

    private void setHeaders() {
        String[] names = FunctionUtils.getFunctions(funcStr);
        String[] units = FunctionUtils.getUnits(funcStr);
        String[] headers = {"Serial number", names[0] + (noUnitHeader ? "" : " [" + units[0] + "]"),
                names[1] + (noUnitHeader ? "" : " [" + units[1] + "]"), "High limit", "Low limit", "Result"};
        for (int i = 0; i < headers.length; i++) {
            tableView.getColumns().get(i).setText(headers[i]);
        }
    }

    /**
     * ..asks the connected meter for its measurement function (FUNC:IMP?), waiting up to 2 s.
     */
    public void initMeasurementFunction() {
        if (!spHandler.serialPortOpen) {
            return;
        }
        spHandler.resetValues();
        spHandler.sendSerialPort("FUNC:IMP?");
        try {
            for (int i = 0; spHandler.getValues().isEmpty() && i < 2000; i++) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!spHandler.getValues().isEmpty()) {
            setFuncStr(spHandler.getValues().get(0));
        }
        spHandler.resetValues();
    }

    public void setFuncStr(String funcStr) {
        this.funcStr = funcStr;
        setHeaders();
    }

    public void setNoUnitHeader(boolean noUnitHeader) {
        this.noUnitHeader = noUnitHeader;
        setHeaders();
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSerialNumberPrefix(String serialNumberPrefix) {
        this.serialNumberPrefix = serialNumberPrefix;
    }

    public void setHighLimit(String highLimit) {
        this.highLimit = highLimit;
    }

    public void setLowLimit(String lowLimit) {
        this.lowLimit = lowLimit;
    }

    public void clearTableView() {
        rows.clear();
    }

    /**
     * ..adds the meter's last reading as a row; may be called from any thread, the row is added
     * on the JavaFX thread. The reading stays for the measurement display to read.
     */
    public void readAndSetTableValues() {
        String[] row = {serialNumberPrefix + serialNumber, "-", "-", highLimit, lowLimit, "No result"};
        if (!spHandler.getValues().isEmpty()) {
            String[] fields = spHandler.getValues().get(0).split(",");
            boolean dcr = funcStr.equals("dcr");
            row[1] = value(fields[0], FunctionUtils.getUnits(funcStr)[0]);
            if (!dcr) {
                row[2] = value(fields[1], FunctionUtils.getUnits(funcStr)[1]);
            }
            int binField = dcr ? 2 : 3;
            if (fields.length > binField) {
                row[5] = Integer.parseInt(fields[binField].trim()) > 0 ? "PASS" : "FAIL";
            }
        }
        Platform.runLater(() -> {
            rows.add(row);
            tableView.scrollTo(rows.size() - 1);
        });
    }

    private String value(String raw, String unit) {
        String[] valueAndUnit = UnitCalc.calcVal(raw, noUnitHeader, unit);
        return valueAndUnit[0] + (noUnitHeader ? " " + valueAndUnit[1] : "");
    }

    public void showSaveDialog(MeasDispViewPresenter measDispViewPresenter) {
        TableExport.showSaveDialog(TableExport.settings(measDispViewPresenter), tableView);
    }
}
