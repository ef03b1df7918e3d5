package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ElemagLogTable;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.TableExport;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.UnitCalc;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Presenter of the log table of the ELEMAG logging pane: one row per measurement with its serial
 * number (prefix and number), its time and the two measured values.
 */
public class LogTableViewElemagPresenter implements Initializable {

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @FXML
    private TableView<String[]> tableView;

    private final SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
    private final ObservableList<String[]> rows = FXCollections.observableArrayList();
    /** Name and unit of the time column. */
    private final String[] modModus = new String[2];
    /** Code of the meter's measurement function, e.g. "cpd". */
    private String functionStr = "cpd";
    private String serialNumber = "";
    private String serialNumberPrefix = "";

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        for (int i = 0; i < 4; i++) {
            final int index = i;
            TableColumn<String[], String> column = new TableColumn<>("-");
            column.setCellValueFactory(row -> new ReadOnlyStringWrapper(row.getValue()[index]));
            column.setMinWidth(200);
            tableView.getColumns().add(column);
        }
        tableView.setItems(rows);
        initLoggingTable();
    }

    /**
     * ..the time column holds the time of each measurement.
     */
    public void initLoggingTable() {
        modModus[0] = "Time";
        modModus[1] = "[s]";
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSerialNumberPrefix(String serialNumberPrefix) {
        this.serialNumberPrefix = serialNumberPrefix;
    }

    public void clearTableView() {
        rows.clear();
    }

    /**
     * ..asks the meter for its measurement function (FUNC:IMP?, up to 3 s) and names the columns
     * after its parameters and units.
     */
    public void setMeasDispFunctionAndUnits() {
        try {
            spHandler.resetValues();
            spHandler.sendSerialPort("FUNC:IMP?");
            for (int i = 0; spHandler.getValues().isEmpty() && i < 3000; i++) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!spHandler.getValues().isEmpty()) {
            functionStr = spHandler.getValues().get(0);
        }
        spHandler.resetValues();
        String[] names = FunctionUtils.getFunctions(functionStr);
        String[] units = FunctionUtils.getUnits(functionStr);
        String[] headers = {"Serial number", modModus[0] + " " + modModus[1], names[0] + " [" + units[0] + "]",
                names[1] + " [" + units[1] + "]"};
        for (int i = 0; i < headers.length; i++) {
            tableView.getColumns().get(i).setText(headers[i]);
        }
    }

    /**
     * ..adds the meter's last reading as a row (call on the JavaFX thread).
     * @param showAbsTime true shows the clock time instead of the time given
     */
    public void readAndSetTableValues(double currentTime, boolean showAbsTime) {
        if (spHandler.getValues().isEmpty() || spHandler.getValues().get(0).startsWith("1:")) {
            return;
        }
        String[] fields = spHandler.getValues().get(0).split(",");
        String value2 = functionStr.equals("dcr") ? "" : UnitCalc.calcVal(fields[1], false, FunctionUtils.getUnits(functionStr)[1])[0];
        rows.add(new String[]{serialNumberPrefix + serialNumber,
                showAbsTime ? sdf.format(new Timestamp(System.currentTimeMillis())) : String.valueOf(currentTime),
                UnitCalc.calcVal(fields[0], false, FunctionUtils.getUnits(functionStr)[0])[0], value2});
        tableView.scrollTo(rows.size() - 1);
        spHandler.resetValues();
    }

    public void showSaveDialog(MeasDispViewPresenter measDispViewPresenter) {
        TableExport.showSaveDialog(TableExport.settings(measDispViewPresenter), tableView);
    }
}
