/*
 * Drives an LCR meter's comparator from a JavaFX pane: the user picks percent or absolute
 * tolerance, enters per-bin limits into a pass/fail table, and starting the comparator pushes the
 * nominal value and bin limits over the serial port handler, triggers a measurement and reads the
 * result into the table and an optional measurement-display window. Expanding the titled pane
 * switches the comparator on and re-sends mode and swap, and collapsing it switches it off and
 * closes that window. switchMode is the common point reached from the mode box, the swap checkbox,
 * pane expansion and function-change events; it re-queries the active function and resets the
 * table. The binChanged flag records whether the device's bins must be cleared and re-sent on the
 * next start. Save events export the settings and table to an XLSX workbook.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ComparatorControl;

import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.PassAndFailTable.PassAndFailTableValue;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.PassAndFailTable.PassAndFailTableView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.PassAndFailTable.PassAndFailTableViewPresenter;
import com.telratec.stmeter.app.main.MainPresenter;
import com.telratec.stmeter.events.ChangeLanguageEvent;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.MeasurementFunctionChangedEvent;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.control.ToggleSwitch;

public class ComparatorControlViewPresenter implements Initializable {

    @FXML Button    btnStart;
    @FXML Button    btnStop;
    @FXML Button    btnClear;
    @FXML TitledPane titledPane;
    @FXML ToggleSwitch tglSwMeasDisp;
    @FXML ChoiceBox cmbMode;
    @FXML CheckBox chbSwap;
    @FXML Spinner   spHighLimit;
    @FXML Spinner   spLowLimit;
    @FXML Spinner   spNominal;
    @FXML ComboBox  cmbBinNo;
    @FXML Button    btnAddBin;
    @FXML Label     lblHighLimitUnit;
    @FXML Label     lblLowLimitUnit;
    @FXML Label     lblNomUnit;
    @FXML Label     lblNom;
    @FXML ChoiceBox chbNomUnit;
    @FXML ChoiceBox chbHighLimitUnit;
    @FXML ChoiceBox chbLowLimitUnit;
    @FXML HBox btnBox;
    @FXML Label lblHighLimit;
    @FXML Label lblLowLimit;
    @FXML Label lblSwapParameters;
    @FXML Label lblMode;
    @FXML Label lblBinNo;


    /**
     * Injected view of the pass/fail table; its presenter is taken from it in initialize.
     */
    @Inject
    PassAndFailTableView passAndFailTableView;
    /**
     * Null until initialize runs, so listeners and methods that use it only work after that.
     */
    PassAndFailTableViewPresenter passAndFailTableViewPresenter;

    /**
     * The measurement-display view is built eagerly so its presenter can relabel units and export
     * function and frequency even if its window was never opened.
     */
    private MeasDispView measDispView = new MeasDispView();
    private MeasDispViewPresenter measDispViewPresenter = (MeasDispViewPresenter) measDispView.getPresenter();

    /**
     * Every command and reply in this class goes through this one handler; replies collect in its
     * values list, which several methods clear and poll.
     */
    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);

    /**
     * Null until the toggle first opens the display window; later code checks for null before
     * closing or updating it.
     */
    private Stage stageMeasDisp;

    /**
     * Function code as returned by the meter's function query; it starts as "cpd" until the first
     * query, and drives the unit lookup and the choice of fetch sequence.
     */
    private String functionStr = "cpd";

    /**
     * False means percent tolerance; switchMode recomputes it from the mode box.
     */
    boolean isAbsoluteCompare = false;

    /**
     * Set whenever the table's bins may differ from the device; startComparator re-sends bins only
     * while it is true and then clears it.
     */
    boolean binChanged = false;

    private double xOffset = 0;
    private double yOffset = 0;

    public void initialize(URL url, ResourceBundle rb) {

        // Taken first because the clear button, getFunction and the export all use this presenter
        // directly.
        passAndFailTableViewPresenter = (PassAndFailTableViewPresenter) passAndFailTableView.getPresenter();

        btnStart.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/start.png"))));
        btnStop.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/stop.png"))));
        // Stop and clear start disabled; addBin enables clear once a bin exists.
        btnStop.setDisable(true);
        btnClear.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/clear.png"))));
        btnClear.setDisable(true);

        // Metric prefixes offered for limits and nominal; index 4 is the empty string, so the
        // default selection means no prefix.
        String[] unitHeaders = {"p", "n", "\u00b5", "m", "", "k", "M"};
        chbHighLimitUnit.getItems().addAll(unitHeaders);
        chbLowLimitUnit.getItems().addAll(unitHeaders);
        chbNomUnit.getItems().addAll(unitHeaders);

        chbHighLimitUnit.getSelectionModel().select(4);
        chbLowLimitUnit.getSelectionModel().select(4);
        chbNomUnit.getSelectionModel().select(4);

        cmbMode.getItems().addAll("% Tolerance", "Absolute Tolerance");
        // The handler is attached before the initial value is set, so that first selection also
        // goes through switchMode and sends the mode to the device.
        cmbMode.setOnAction(e -> {
            switchMode();
        });
        cmbMode.setValue(cmbMode.getItems().get(0));

        // Bin numbers 1 to 9, matching the nine table rows that startComparator reads.
        for (int i = 1; i <= 9; i++) {
            cmbBinNo.getItems().add(String.valueOf(i));
        }

        cmbBinNo.setValue(cmbBinNo.getItems().get(0));

        // Spinners are unbounded in both directions with a 0.05 step; defaults are high 1, low -1,
        // nominal 0.
        spHighLimit.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 1, 0.05));
        spLowLimit.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, -1, 0.05));
        spNominal.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0, 0.05));

        chbSwap.selectedProperty().addListener(
                (obs, oldVal, newVal) -> {
                    // After sending the swap state and relabelling units, firing the mode box's
                    // action re-runs switchMode, so the table is reset and units are looked up for
                    // the swapped parameter.
                    spHandler.sendSerialPort("COMP:SWAP " + (newVal ? "ON" : "OFF"));
                    ((MeasDispViewPresenter)measDispView.getPresenter()).setControlPaneLabeles(lblHighLimitUnit, lblLowLimitUnit, isAbsoluteCompare, newVal);
                    cmbMode.fireEvent(new ActionEvent());
                }
        );

        tglSwMeasDisp.selectedProperty().addListener(
                (obs, oldVal, newVal) -> {
                    // Switching off closes a showing window; any other change opens a fresh window
                    // through the display presenter and keeps its stage.
                    if (!newVal && stageMeasDisp.isShowing()) {
                        stageMeasDisp.close();
                    }
                    else {
                        stageMeasDisp =  measDispViewPresenter.openInWindow(measDispView, tglSwMeasDisp);
                    }
                }
        );

        //titledPane click
        titledPane.expandedProperty().addListener(
                (obs, wasExpanded, isNowExpanded) -> {
                    // Collapsing turns the comparator off and closes the display window, if one
                    // was ever opened, so it does not keep showing stale readings.
                    if (!isNowExpanded) {
                        spHandler.sendSerialPort("COMP OFF");

                        if (stageMeasDisp != null) {
                            tglSwMeasDisp.setSelected(false);
                            stageMeasDisp.close();
                            measDispViewPresenter.setWasClosed();
                        }
                    }
                    else {
                        try {
                            // On expansion the comparator is turned on, then mode and swap are
                            // re-sent, with 100 ms pauses spacing the commands apart.
                            spHandler.sendSerialPort("COMP ON");
                            Thread.sleep(100);
                            switchMode();
                            Thread.sleep(100);
                            spHandler.sendSerialPort("COMP:SWAP " + (chbSwap.isSelected() ? "ON" : "OFF"));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );

        // Deferred to run after initialization; connection events later enable or disable the same
        // button box.
        Platform.runLater(() -> {
            if (!spHandler.serialPortOpen)
                btnBox.setDisable(true);
        });

        btnClear.setOnAction(
                e -> {
                    // Clearing the table also marks the bins as changed, so the next start clears
                    // the device's bins too.
                    passAndFailTableViewPresenter.resetLabel();
                    passAndFailTableViewPresenter.resetBins();
                    binChanged = true;
                }
        );

        // Applies the localized label texts once at start-up; later language events call the same
        // method.
        changeLang(new ChangeLanguageEvent() );
    }

    @FXML
    private void addBin() {
        // Limits are stored as editor text, a space, the prefix (absolute mode only) and the unit
        // label; for example absolute 1.5 with "m" and label "F" gives "1.5 mF", while percent
        // mode gives "10 %" because the label is then "%".
        String highLimit = spHighLimit.getEditor().getText() + " " + (isAbsoluteCompare ? chbHighLimitUnit.getValue().toString() : "") + lblHighLimitUnit.getText();
        String lowLimit = spLowLimit.getEditor().getText() + " " + (isAbsoluteCompare ? chbLowLimitUnit.getValue().toString() : "") + lblLowLimitUnit.getText();
        ((PassAndFailTableViewPresenter) passAndFailTableView.getPresenter()).addBin(cmbBinNo.getValue().toString(), highLimit, lowLimit);
        // Moves to the next bin number so successive adds fill bins in order.
        cmbBinNo.getSelectionModel().select(cmbBinNo.getSelectionModel().getSelectedIndex() + 1);
        binChanged = true;
        btnClear.setDisable(false);
    }

    /**
     * Any mode or function change invalidates entered limits, so the table is reset and bins are
     * marked for re-sending before the new mode is sent.
     */
    private void switchMode() {
        ((PassAndFailTableViewPresenter) passAndFailTableView.getPresenter()).resetLabel();
        ((PassAndFailTableViewPresenter) passAndFailTableView.getPresenter()).resetBins();
        binChanged = true;
        // Any value other than "% Tolerance" counts as absolute mode.
        isAbsoluteCompare = !cmbMode.getValue().toString().equals("% Tolerance");
        ((MeasDispViewPresenter)measDispView.getPresenter()).setControlPaneLabeles(lblHighLimitUnit, lblLowLimitUnit, isAbsoluteCompare, chbSwap.isSelected());
        spHandler.sendSerialPort("COMP:MODE " + (isAbsoluteCompare ? "ATOL" : "PTOL"));
        if (!isAbsoluteCompare) {
            // The function is queried before the unit lookup so the label matches what the meter
            // currently measures.
            getFunction();
            lblHighLimitUnit.setText("%");
            lblLowLimitUnit.setText("%");
            // Percent mode: the limits are plain percentages, so their prefix boxes are disabled
            // and the nominal value carries the unit instead.
            spNominal.setDisable(false);
            lblNomUnit.setDisable(false);
            lblNom.setDisable(false);
            chbNomUnit.setDisable(false);
            chbLowLimitUnit.setDisable(true);
            chbHighLimitUnit.setDisable(true);
            // The unit array's second entry is used when parameters are swapped, the first
            // otherwise.
            lblNomUnit.setText(FunctionUtils.getUnits(functionStr)[chbSwap.isSelected() ? 1 : 0]);
            spHandler.sendSerialPort("COMP:MODE PTOL");
        }
        else {
            getFunction();
            // Absolute mode: the nominal is unused, and each limit carries its own prefix and the
            // function's unit.
            spNominal.setDisable(true);
            lblNomUnit.setDisable(true);
            lblNom.setDisable(true);
            chbNomUnit.setDisable(true);
            chbLowLimitUnit.setDisable(false);
            chbHighLimitUnit.setDisable(false);
            lblHighLimitUnit.setText(FunctionUtils.getUnits(functionStr)[chbSwap.isSelected() ? 1 : 0]);
            lblLowLimitUnit.setText(FunctionUtils.getUnits(functionStr)[chbSwap.isSelected() ? 1 : 0]);
            spHandler.sendSerialPort("COMP:MODE ATOL");
        }
        spHandler.sendSerialPort("COMP:SWAP " + (chbSwap.isSelected() ? "ON" : "OFF"));
    }

    /**
     * Switches to the measurement page, clears stale replies, sends the function query and waits
     * up to about three seconds for the answer.
     */
    private void getFunction() {
        try {
            spHandler.sendSerialPort("DISP:PAGE MEAS");
            Thread.sleep(100);
            // a reading still waiting would be taken for the function
            spHandler.resetValues();
            spHandler.sendSerialPort("FUNC:IMP?");
            waitForResult();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // With no reply the previous function code stays in place.
        if (spHandler.getValues().size() > 0 ) {
            functionStr = spHandler.getValues().get(0);
            passAndFailTableViewPresenter.setFuncStr(functionStr);
        }
        // Clears the reply so later waits do not mistake it for a measurement.
        spHandler.resetValues();
    }

    /**
     * Sends the comparator set-up in order (list page, nominal, bins when changed) and then
     * fetches one result; it runs on the calling thread, so the pauses block the UI for their
     * length.
     */
    @FXML
    private void startComparator() {
        try {
            ((PassAndFailTableViewPresenter) passAndFailTableView.getPresenter()).resetLabel();
            spHandler.sendSerialPort("DISP:PAGE LTAB");
            Thread.sleep(100);
            if (isAbsoluteCompare) {
                // Absolute mode compares against the limits directly, so the nominal is set to
                // zero.
                spHandler.sendSerialPort("COMP:TOL:NOM 0");
            }
            Thread.sleep(100);
            if (!isAbsoluteCompare) {
                // Micro is converted to a plain number because the device command gets the other
                // prefixes as appended letters.
                if (chbNomUnit.getValue().toString().equals("\u00b5")) {
                    String val = String.valueOf((Double.parseDouble(spNominal.getEditor().getText().replace(",", ".")) * Math.pow(10, -6)));
                    spHandler.sendSerialPort("COMP:TOL:NOM " + val);
                }
                else {
                    // Other prefixes are appended after the number, so "100" with "k" becomes
                    // "100k" and the empty prefix sends just the number; commas become dots, so
                    // "1,5" is sent as "1.5".
                    spHandler.sendSerialPort("COMP:TOL:NOM " + spNominal.getEditor().getText().replace(",", ".") + chbNomUnit.getValue().toString());
                }
                Thread.sleep(100);
            }
            if (binChanged) {
                // The device's bins are cleared before the table's bins are written, so bins
                // removed from the table do not remain on the device.
                spHandler.sendSerialPort("COMP:BIN:CLE");
                Thread.sleep(200);
                // All nine rows are read, so the table must hold at least nine values.
                for (int i = 1; i < 10; i++) {
                    PassAndFailTableValue tblVal = ((PassAndFailTableViewPresenter) passAndFailTableView.getPresenter()).getTableValues().get(i - 1);
                    // Limits are stored as "value prefix+unit", as built in addBin. "1.5 mF" is
                    // sent as "1.5m", "2 µF" as the number times 1e-6 (about 2.0E-6), and "10 %"
                    // or "1 F" (no prefix) as just the number.
                    String[] tempStr = tblVal.getLowLimit().split(" ");
                    String lowLimit = tempStr[0];
                    if (tempStr.length > 1) {
                        if ("pnmkM".contains(tempStr[1].substring(0, 1))) {
                            lowLimit = tempStr[0] + tempStr[1].substring(0, 1);
                        } else if (tempStr[1].substring(0, 1).equals("\u00b5")) {
                            lowLimit = String.valueOf(Double.parseDouble(tempStr[0].replace(",", ".")) * Math.pow(10, -6));
                        }
                    }
                    tempStr = tblVal.getHighLimit().split(" ");
                    String hightLimit = tempStr[0];
                    if (tempStr.length > 1) {
                        if ("pnmkM".contains(tempStr[1].substring(0, 1))) {
                            hightLimit = tempStr[0] + tempStr[1].substring(0, 1);
                        } else if (tempStr[1].substring(0, 1).equals("\u00b5")) {
                            hightLimit = String.valueOf(Double.parseDouble(tempStr[0].replace(",", ".")) * Math.pow(10, -6));
                        }
                    }
                    // A row whose limit is "-" is not sent, leaving that bin empty on the device.
                    if (!tblVal.getLowLimit().equals("-") && !tblVal.getHighLimit().equals("-")) {
                        spHandler.sendSerialPort("COMP:TOL:BIN" + i + " " + lowLimit.replace(",", ".") + "," + hightLimit.replace(",", "."));
                    }
                    Thread.sleep(100);
                    binChanged = false;
                }
            }
            fetchResult();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to the measurement page and triggers one reading, using a sequence that depends on
     * the device model and function, then waits for the reply and shows it.
     */
    private void fetchResult() {
        try {
            spHandler.sendSerialPort("DISP:PAGE MEAS");
            Thread.sleep(100);
            // These two device models are always triggered and then explicitly fetched.
            if (MainPresenter.getSelectedDeviceName().equals("ST2826") || MainPresenter.getSelectedDeviceName().contains("ST2827")) {
                spHandler.sendSerialPort("TRIG");
                Thread.sleep(100);
                spHandler.sendSerialPort("FETC?");
            }
            else {
                // For functions containing "lan" or "lbn", replies from the trigger are discarded
                // before fetching; other functions use the plain trigger command alone, and its
                // reply is what waitForResult waits for.
                if (functionStr.contains("lan") || functionStr.contains("lbn")) {
                    spHandler.sendSerialPort("TRIG");
                    Thread.sleep(100);
                    spHandler.getValues().clear();
                    Thread.sleep(250);
                    spHandler.sendSerialPort("FETC?");
                }
                else {
                    spHandler.sendSerialPort("*TRG");
                }
            }
            waitForResult();
            showResult();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls the handler's values about once per millisecond until one arrives or 3000 polls pass,
     * returning the poll count, or 0 if interrupted; callers in this class ignore the count.
     */
    private int waitForResult() {
        try {
            int i = 0;
            while (spHandler.getValues().size() == 0 && i < 3000) {
                Thread.sleep(1);
                i++;
            }
            return i;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private void showResult() {
        // The display window is only updated while it is showing; the table is always updated.
        if (stageMeasDisp != null && stageMeasDisp.isShowing()) {
            ((MeasDispViewPresenter) measDispView.getPresenter()).readAndSetMeasDispValues(false);
        }
        ((PassAndFailTableViewPresenter) passAndFailTableView.getPresenter()).readAndSetMeasDispValues();
    }

    @Subscribe
    public void handleSaveEvent(SaveEvent saveEvent) {
        // Only an expanded pane inside a window answers the save event, so other panes receiving
        // the same event do not open dialogs.
        if (titledPane.isExpanded() && titledPane.getScene().getWindow() != null) {
            showSaveDialog();
        }
    }

    public void showSaveDialog() {
        FileChooser fileChooser = new FileChooser();

        //Set extension filter for XLSX files
        FileChooser.ExtensionFilter extFilterXLSX = new FileChooser.ExtensionFilter("XLSX files (*.xlsx)", "*.xlsx");
        fileChooser.getExtensionFilters().addAll(extFilterXLSX);

        // The dialog owner is a new, empty stage rather than the application window.
        fileChooser.setInitialFileName("results");

        //Show save file dialog
        File file = fileChooser.showSaveDialog(new Stage());

        // dialog was cancelled
        if (file == null) {
            return;
        }

        FileOutputStream fop = null;

        try {
            // Opening the stream creates the file, so the existence check after it finds the file
            // already there.
            fop = new FileOutputStream(file);
            // if file doesn't exists, then create it
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // If the file could not be opened there is nothing to write into.
        if (fop == null) {
            return;
        }

        // XLSX is the only filter offered; a dialog that reports no filter chose it too.
        if (fileChooser.getSelectedExtensionFilter() == null || fileChooser.getSelectedExtensionFilter() == extFilterXLSX) {
            try {
                tableToXLSX().write(fop);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            fop.flush();
            fop.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fop != null) {
                    fop.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one sheet: a title, a blank row, device parameters (function, frequency, mode and, in
     * percent mode, the nominal), a blank row, the table's column headers and one row per table
     * value.
     */
    public XSSFWorkbook tableToXLSX() {

        XSSFWorkbook myWorkBook = new XSSFWorkbook();
        XSSFSheet mySheet = myWorkBook.createSheet();
        Row row;
        Cell cell;

        int rownum = mySheet.getLastRowNum();
        int cellnum = 0;

        row = mySheet.createRow(rownum++);
        cell = row.createCell(cellnum);
        cell.setCellValue("Comparator");

        mySheet.createRow(rownum++);
        row = mySheet.createRow(rownum++);
        cell = row.createCell(cellnum);
        cell.setCellValue("Device Parameter:");

        row = mySheet.createRow(rownum++);
        cellnum = 0;
        cell = row.createCell(cellnum++);
        cell.setCellValue("Function:");
        cell = row.createCell(cellnum++);
        // The display presenter's function text is split on "-", and the part matching the swap
        // state is written.
        cell.setCellValue(measDispViewPresenter.getFunction().split("-")[chbSwap.isSelected() ? 1 : 0]);

        row = mySheet.createRow(rownum++);
        cellnum = 0;
        cell = row.createCell(cellnum++);
        cell.setCellValue("Frequency:");
        cell = row.createCell(cellnum++);
        cell.setCellValue(measDispViewPresenter.getFrequency());

        row = mySheet.createRow(rownum++);
        cellnum = 0;
        cell = row.createCell(cellnum++);
        cell.setCellValue("Mode:");
        cell = row.createCell(cellnum++);
        cell.setCellValue(cmbMode.getValue().toString());

        // The nominal row is written only in percent mode, the only mode where the nominal is
        // used.
        if (cmbMode.getValue().equals("% Tolerance")) {
            row = mySheet.createRow(rownum++);
            cellnum = 0;
            cell = row.createCell(cellnum++);
            cell.setCellValue("Nominal Value:");
            cell = row.createCell(cellnum++);
            cell.setCellValue(spNominal.getEditor().getText() + " " + chbNomUnit.getValue() + lblNomUnit.getText());

        }
        mySheet.createRow(rownum++);

        row = mySheet.createRow(rownum++);
        cellnum = 0;
        // Headers come from the table's own columns, while data rows always write bin, high limit,
        // low limit and count in that order.
        for (TableColumn tablCol : passAndFailTableViewPresenter.getTableCols()) {
            cell = row.createCell(cellnum++);
            cell.setCellValue(tablCol.getText());
        }

        for (PassAndFailTableValue tablVal : passAndFailTableViewPresenter.getTableValues()) {
            row = mySheet.createRow(rownum++);
            cellnum = 0;
            cell = row.createCell(cellnum++);
            cell.setCellValue(tablVal.getBin());
            cell = row.createCell(cellnum++);
            cell.setCellValue(tablVal.getHighLimit());
            cell = row.createCell(cellnum++);
            cell.setCellValue(tablVal.getLowLimit());
            cell = row.createCell(cellnum++);
            cell.setCellValue(tablVal.getCount());
        }
        return myWorkBook;
    }

    @Subscribe
    public void receiveConnectedToSerialPortEvent(ConnectedToSerialPortEvent event) {
        System.out.println("Connected!");
        // A connection re-enables the buttons disabled when the port was found closed.
        btnBox.setDisable(false);
    }

    @Subscribe
    private void receiveNotConnectedToSerialPortEvent(NotConnectedToSerialPortEvent event) {
        System.out.println("Not Connected!");
        btnBox.setDisable(true);
    }

    @Subscribe
    public void changeLang(ChangeLanguageEvent event) {
        // Looks up the bundle for the default locale; each key must exist in it.
        ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");
        lblHighLimit.setText(bundle.getString("highLimit"));
        lblLowLimit.setText(bundle.getString("lowLimit"));
        lblSwapParameters.setText(bundle.getString("swapParameter"));
        lblMode.setText(bundle.getString("mode"));
        lblBinNo.setText(bundle.getString("binNo"));
        lblNom.setText(bundle.getString("nomVal"));
        tglSwMeasDisp.setText(bundle.getString("measDisp"));
    }

    @Subscribe
    private void functionChanged(MeasurementFunctionChangedEvent event) {
        // A new measurement function changes units and comparison, so the full mode switch runs
        // again, re-querying the function and resetting the table.
        switchMode();
    }
}
