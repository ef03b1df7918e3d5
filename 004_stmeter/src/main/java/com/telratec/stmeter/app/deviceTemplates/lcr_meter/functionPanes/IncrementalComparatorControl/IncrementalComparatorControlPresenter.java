/*
 * Drives an LCR meter's comparator for pass/fail logging from a JavaFX pane. On start it copies
 * the serial number and limit texts to the pass/fail table presenter, sends a fixed series of
 * serial commands that set one bin between the scaled low and high limits, then runs one fetch on
 * a daemon thread. The fetch waits for a reply in the shared SerialPortHandler buffer, lets the
 * table presenter read it, refreshes the measurement display window if open, and stops logging,
 * which restores the buttons on the FX thread. Guava EventBus events switch units after a function
 * change, enable the buttons on connect, reload a stored checkbox and open the save dialog.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorControl;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorTable.IncrementalPassFailTablePresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorTable.IncrementalPassFailTableView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.app.main.MainPresenter;
import com.telratec.stmeter.events.ChangeLanguageEvent;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.MeasurementFunctionChangedEvent;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.events.StorePropertiesEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.controlsfx.control.ToggleSwitch;

public class IncrementalComparatorControlPresenter implements Initializable {

    @FXML Button btnStart;
    @FXML Button btnStop;

    @FXML Button btnClear;

    @FXML Spinner<Double> spInterval;
    @FXML ProgressIndicator pgInd;
    @FXML CheckBox chbUnitHeaders;
    @FXML ToggleSwitch tglSwMeasDisp;
    @FXML TitledPane titledPane;
    @FXML HBox btnBox;

    @FXML Label lblSerialNum;
    @FXML TextField tfSerialNum;
    @FXML TextField tfSerialNumPrefix;

    @FXML Label lblHighLimitUnit;
    @FXML Label lblHighLimit;
    @FXML Spinner spHighLimit;
    @FXML ChoiceBox chbHighLimitUnit;

    @FXML Label lblLowLimitUnit;
    @FXML Label lblLowLimit;
    @FXML Spinner spLowLimit;
    @FXML ChoiceBox chbLowLimitUnit;

    private MeasDispView measDispView = new MeasDispView();
    /**
     * The display presenter is taken from the view created on the line above, so both exist before
     * initialize runs; the toggle, the fetch and the save dialog all share them.
     */
    private MeasDispViewPresenter measDispViewPresenter = (MeasDispViewPresenter)measDispView.getPresenter();

    @Inject EventBus eventBus;

    @Inject IncrementalPassFailTableView incrementalPassFailTableView;
    IncrementalPassFailTablePresenter incrementalPassFailTablePresenter;

    /**
     * Handler 0 carries every command and reply here; its value list is the buffer that
     * waitForResult polls and that the table presenter reads.
     */
    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);

    private boolean enabled = false;
    private boolean absoluteTime = false;

    /**
     * Stays null until the toggle first opens the measurement display window; the collapse
     * listener and fetchResult check it for null before use.
     */
    Stage stageMeasDisp;

    /**
     * Function code used to pick the unit label; it starts as "cpd" and is replaced by the meter's
     * answer in getFunction.
     */
    private String functionStr = "cpd";

    boolean isAbsoluteCompare = false;

    String highLimit = "";
    String lowLimit = "";
    int num = 10;
    /**
     * Base and exponent for prefix scaling: setMultiplicator writes pow and setBin multiplies by
     * num to that power, so the two calls must run in that order for each limit.
     */
    int pow = 0;
    double highLim;
    double lowLim;
    /**
     * Number of runs since the last confirmed clear; it is added to the start serial number, so
     * with "1" in the field the runs log 1, 2, 3 until clearTableView sets it back to 0.
     */
    int count = 0;

    public void initialize(URL url, ResourceBundle rb) {
        incrementalPassFailTablePresenter = (IncrementalPassFailTablePresenter) incrementalPassFailTableView.getPresenter();
        eventBus.register(this);

        tfSerialNum.setText("1");

        // Index 4 is the empty prefix, which both choice boxes select by default so the limits
        // start unscaled.
        String[] unitHeaders = {"p", "n", "\u00b5", "m", "", "k", "M"};

        // Step 0.5 over the whole double range, with high starting at 1 and low at 0, so the
        // default limits pass checkLimit.
        spHighLimit.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 1, 0.5));
        chbHighLimitUnit.getItems().addAll(unitHeaders);
        chbHighLimitUnit.getSelectionModel().select(4);
        lblHighLimitUnit.setText(FunctionUtils.getUnits(functionStr)[0]);

        spLowLimit.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0, 0.5));
        chbLowLimitUnit.getItems().addAll(unitHeaders);
        chbLowLimitUnit.getSelectionModel().select(4);
        lblLowLimitUnit.setText(FunctionUtils.getUnits(functionStr)[0]);

        // Fires on any change of selection, including one made by a loaded property, so the table
        // follows the stored setting too.
        chbUnitHeaders.selectedProperty().addListener((observable, oldValue, newValue) -> {
            incrementalPassFailTablePresenter.setNoUnitHeader(newValue);
        });

        btnStart.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/start.png"))));

        btnStop.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/stop.png"))));
        btnStop.setDisable(true);

        btnClear.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/clear.png"))));
        btnClear.setDisable(true);

        // Deselecting closes the window only if it is showing; any other change, selecting
        // included, opens a new window through the display presenter and keeps its stage.
        tglSwMeasDisp.selectedProperty().addListener( (observable, oldValue, newValue) -> {
            if(!newValue && stageMeasDisp.isShowing()) {
                stageMeasDisp.close();
            }
            else {
                stageMeasDisp = measDispViewPresenter.openInWindow(measDispView, tglSwMeasDisp);
            }
        });

        // Collapsing the pane shuts the display window and clears the toggle; expanding fires the
        // toggle, which flips its selection and so runs the listener above.
        titledPane.expandedProperty().addListener( (observable, wasExpanded, isNowExpanded) -> {
            if(isNowExpanded == false) {
                if (stageMeasDisp != null) {
                    tglSwMeasDisp.setSelected(false);
                    stageMeasDisp.close();
                    measDispViewPresenter.setWasClosed();
                }
            }
            else {
                tglSwMeasDisp.fire();
            }
        });

        // Deferred to the FX queue so the port check runs after initialization; the connect and
        // disconnect events change the box afterwards.
        Platform.runLater(() -> {
            if(!spHandler.serialPortOpen) {
                btnBox.setDisable(true);
            }
        });

        // Labels are set first, then the store handler is wired, then the stored value is asked
        // for; its answer arrives in receiveStoredParameters.
        changeLang(new ChangeLanguageEvent());
        initStoreParameters();
        requestStoredParameters();

    }

    private void initStoreParameters() {

        // Stores only on action events from the box; setSelected in receiveStoredParameters does
        // not fire an action, so a loaded value is not written back.
        chbUnitHeaders.setOnAction(
                actionEvent -> eventBus.post(
                        new StorePropertiesEvent("logging_chbUnitHeaders", chbUnitHeaders.isSelected()+"")
                )
        );

    }

    private void requestStoredParameters() {
        // The class name is sent as requester so receiveStoredParameters can skip answers meant
        // for other panes.
        eventBus.post(new LoadPropertiesEvent("logging_chbUnitHeaders", this.getClass().toString()));
    }

    @FXML
    private void startLoggingFunction() {
        // The serial field must hold an integer or parseInt throws; the run count is added so each
        // run gets the next number.
        incrementalPassFailTablePresenter.setSerialNumber(String.valueOf(Integer.parseInt(tfSerialNum.getText()) + count));
        incrementalPassFailTablePresenter.setSerialNumberPrefix(tfSerialNumPrefix.getText());
        // Limits go to the table as editor text, a space, the prefix and the unit label; editor
        // text 2,5 with prefix m gives "2,5 m" followed by the unit label.
        incrementalPassFailTablePresenter.setHighLimit(
                spHighLimit.getEditor().getText() + " " +
                (chbHighLimitUnit.getValue().toString()+lblHighLimitUnit.getText())
        );
        incrementalPassFailTablePresenter.setLowLimit(
                spLowLimit.getEditor().getText() + " " +
                        (chbLowLimitUnit.getValue().toString()+lblLowLimitUnit.getText())
        );

        // Serial fields stay locked until a confirmed clear, so numbering within one table is
        // continuous.
        tfSerialNum.setDisable(true);
        tfSerialNumPrefix.setDisable(true);

        count++;

        // startLogging sends its command series and pauses on this thread before the fetch thread
        // starts, so the buttons below are disabled only after that series finishes.
        Task fetchMeasValues = startLogging();
        // The indicator follows the task's progress, which jumps to complete once the single fetch
        // returns.
        pgInd.progressProperty().bind(fetchMeasValues.progressProperty());

        btnStart.setDisable(true);
        btnClear.setDisable(true);
        tglSwMeasDisp.setDisable(true);
        chbUnitHeaders.setDisable(true);
        measDispViewPresenter.disableSettings();
    }

    @FXML
    public void stopLogging() {
        enabled = false;

        // Sent directly on the calling thread; it returns the meter to internal triggering after
        // the bus-triggered run.
        spHandler.sendSerialPort("TRIG:SOUR INT");

        // stopLogging is also called from the fetch thread, so the control changes are queued to
        // the FX thread, where JavaFX controls must be changed.
        Platform.runLater(() -> {
            btnStart.setDisable(false);
            btnStop.setDisable(true);

            btnClear.setDisable(false);

            tglSwMeasDisp.setDisable(false);

            btnStart.requestFocus();
        });
    }

    @FXML
    private void clearTableView() {
        // Either answer resets the progress and re-enables the header box and display settings;
        // only Yes empties the table, unlocks the serial fields and resets the count.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Clear Table and Charts?", ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if(alert.getResult() == ButtonType.YES) {
            incrementalPassFailTablePresenter.clearTableView();
            btnClear.setDisable(true);
            tfSerialNum.setDisable(false);
            tfSerialNumPrefix.setDisable(false);
            count = 0;
        }
        pgInd.progressProperty().unbind();
        pgInd.setProgress(0);
        chbUnitHeaders.setDisable(false);
        measDispViewPresenter.enableSettings();
    }

    public Task startLogging() {

        // Clears the handler's buffer first so leftover replies are not taken for this run's
        // result.
        spHandler.resetValues();

        // Each command is followed by a pause of 100 or 200 ms before the next; comparator mode
        // and bins are set before the trigger source is switched to bus and a first reading is
        // fetched.
        try {
            spHandler.sendSerialPort("COMP ON");
            Thread.sleep(100);
            spHandler.sendSerialPort("COMP:MODE ATOL");
            Thread.sleep(100);
            spHandler.sendSerialPort("DISP:PAGE LTAB");
            Thread.sleep(100);
            spHandler.sendSerialPort("COMP:TOL:NOM 0");
            Thread.sleep(100);
            spHandler.sendSerialPort("COMP:BIN:CLE");
            Thread.sleep(200);
            // setBin must come before checkLimit, since it computes the highLim and lowLim fields
            // passed in.
            setBin();
            checkLimit(highLim, lowLim);
            Thread.sleep(100);
            spHandler.sendSerialPort("TRIG:SOUR BUS");
            Thread.sleep(100);
            spHandler.sendSerialPort("TRIG");
            Thread.sleep(100);
            // Empties the value list between TRIG and FETC? so only the fetch reply remains for
            // the table.
            spHandler.getValues().clear();
            Thread.sleep(200);
            spHandler.sendSerialPort("FETC?");
            Thread.sleep(100);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }


        enabled = true;
        Task fetchMeasValues = autoFetchMeasValues();
        Thread fetchThread = new Thread(fetchMeasValues);
        // Daemon thread, so a fetch still waiting for a reply does not keep the JVM alive.
        fetchThread.setDaemon(true);
        fetchThread.start();

        return fetchMeasValues;
    }

    private void setBin() {
        // Built from the editor text rather than the spinner value, so typed text counts even if
        // not committed.
        highLimit = spHighLimit.getEditor().getText() + " " + (chbHighLimitUnit.getValue().toString()+lblHighLimitUnit.getText());
        lowLimit = spLowLimit.getEditor().getText() + " "  + (chbLowLimitUnit.getValue().toString()+lblLowLimitUnit.getText());
        try {

            setMultiplicator(highLimit);
            String[] value1 = highLimit.split(" ");
            // Only the part before the first space is parsed, with a comma turned into a dot;
            // "2,5" gives 2.5, and text that is not a number throws NumberFormatException here.
            double maxValue = Double.valueOf(value1[0].replace(",", "."));
            // With "2,5" and prefix m, pow is -3 and highLim is 2.5 × 10^-3 = 0.0025, provided the
            // unit label holds none of the prefix letters.
            highLim = (maxValue * Math.pow(num, pow));
            System.out.println("highLim = " + highLim);

            setMultiplicator(lowLimit);
            String[] value2 = lowLimit.split(" ");
            double minValue = Double.valueOf(value2[0].replace(",", "."));
            lowLim = (minValue * Math.pow(num, pow));
            System.out.println("lowLim = " + lowLim);

            if((lowLimit != "-") && (highLimit != "-")) {

                // The bin bounds are sent as "low,high", both scaled by their prefixes.
                spHandler.sendSerialPort("COMP:TOL:BIN1 " + lowLim + "," + highLim);

                System.out.println("HighLimit: " + highLimit);
                System.out.println("HighLim: " + highLim);
                System.out.println("LowLimit: " + lowLimit);
                System.out.println("LowLim: " + lowLim);
            }
            Thread.sleep(100);
        }

        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // Sets pow to the decimal exponent of the SI prefix contained in the limit string
    public void setMultiplicator(String limit) {
        // The whole string is searched, unit label included, and the first match wins in the order
        // T, G, M, k, m, µ, n, p, so uppercase M is tested before lowercase m.
        if(limit.contains("T")) {
            pow = 12;
        }
        else if(limit.contains("G")) {
            pow = 9;
        }
        else if(limit.contains("M")) {
            pow = 6;
        }
        else if(limit.contains("k")) {
            pow = 3;
        }
        else if(limit.contains("m")) {
            pow = -3;
        }
        else if(limit.contains("\u00b5")) {
            pow = -6;
        }
        else if(limit.contains("n")) {
            pow = -9;
        }
        else if(limit.contains("p")) {
            pow = -12;
        }
        else {
            pow = 0;
        }
    }

    public Task autoFetchMeasValues() {
        return new Task() {
            @Override
            protected Object call() {
                // Runs on the daemon thread: one fetch, progress set to 1 of 1, then stopLogging;
                // an exception is printed and skips both the progress update and stopLogging.
                try {
                    fetchResult();
                    updateProgress(1, 1);
                    stopLogging();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                return true;
            }
        };
    }

    public void switchUnit() {

        // Asks the meter for its function before the labels change, blocking the calling thread
        // for up to the wait limit.
        getFunction();

        lblHighLimitUnit.setText(FunctionUtils.getUnits(functionStr)[0]);
        lblLowLimitUnit.setText(FunctionUtils.getUnits(functionStr)[0]);

        System.out.println("Einheiten wurden angepasst " + FunctionUtils.getUnits(functionStr)[0]);
    }

    private void getFunction() {

        try {
            spHandler.sendSerialPort("DISP:PAGE MEAS");
            Thread.sleep(100);
            // a reading still waiting would be taken for the function
            spHandler.resetValues();
            spHandler.sendSerialPort("FUNC:IMP?");
            waitForResult();
            // With no reply in time, functionStr keeps its previous value and the labels stay as
            // they were.
            if(spHandler.getValues().size() > 0) {
                functionStr = (String) spHandler.getValues().get(0);
                System.out.println("Aktive Funktion: " + functionStr);
                incrementalPassFailTablePresenter.setFuncStr(functionStr);
            }

        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Runs even after an interrupt, so the function reply is not left in the buffer for a
        // later fetch.
        spHandler.resetValues();
    }

    private int waitForResult() {
        int i;
        try {
            // Polls every millisecond for up to 15000 passes, at least about 15 seconds; it
            // returns the pass count, or 0 if interrupted, and the callers here ignore it.
            for(i = 0; spHandler.getValues().size() == 0 && i < 15000; i++) {
                Thread.sleep(1);
            }
            return i;
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int fetchResult() {
        try {
            spHandler.sendSerialPort("DISP:PAGE MEAS");
            Thread.sleep(100);
            // ST2826 always gets TRIG then FETC?; other models get that pair only for function
            // codes containing lan, lbn, latn or lbtn, with the buffer cleared in between, and
            // *TRG otherwise.
            if(MainPresenter.getSelectedDeviceName().equals("ST2826")) {
                spHandler.sendSerialPort("TRIG");
                Thread.sleep(100);
                spHandler.sendSerialPort("FETC?");
            }
            else {
                if (functionStr.contains("lan") || functionStr.contains("lbn") || functionStr.contains("latn") || functionStr.contains("lbtn")) {
                    spHandler.sendSerialPort("TRIG");
                    Thread.sleep(100);
                    spHandler.getValues().clear();
                    Thread.sleep(200);
                    spHandler.sendSerialPort("FETC?");
                } else {
                    spHandler.sendSerialPort("*TRG");
                }
            }
            int i = 0;
            waitForResult();
            // The table presenter reads the reply from the shared buffer; the display window is
            // refreshed on the FX thread only when it has been opened and is still showing.
            incrementalPassFailTablePresenter.readAndSetTableValues();
            Platform.runLater(() -> {
                if(stageMeasDisp != null) {
                    if(stageMeasDisp.isShowing()) {
                        ((MeasDispViewPresenter) measDispView.getPresenter()).readAndSetMeasDispValues(false);
                    }
                }

            });

            return i+22;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }

    }

    @Subscribe
    public void handleSaveEvent(SaveEvent saveEvent) {
        // The event is broadcast on the bus, so this pane answers only while it is expanded and
        // its scene is in a window.
        if (this.titledPane.isExpanded() && this.titledPane.getScene().getWindow() != null) {
            incrementalPassFailTablePresenter.showSaveDialog(measDispViewPresenter);
        }
    }

    @Subscribe
    public void receiveConnectedToSerialPortEvent(ConnectedToSerialPortEvent event) {
        System.out.println("Connected!");
        btnBox.setDisable(false);
        btnStart.setVisible(false);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        btnStart.setVisible(true);
    }

    @Subscribe
    private void receiveNotConnectedToSerialPortEvent(NotConnectedToSerialPortEvent event) {
        System.out.println("Not Connected!");
        btnBox.setDisable(true);
    }

    @Subscribe
    public void changeLang(ChangeLanguageEvent event) {
        // Reads the main view's bundle for the default locale each time, so it serves both the
        // startup call with an empty event and each language change.
        ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");
        chbUnitHeaders.setText(bundle.getString("unitHeaders"));
        tglSwMeasDisp.setText(bundle.getString("measDisp"));
        lblSerialNum.setText(bundle.getString("startWithSN"));

    }

    @Subscribe
    private void receiveStoredParameters(ReturnLoadedPropertiesEvent event) {
        // Answers for other requesters are skipped; "logging_spSerialNum" goes into the interval
        // spinner's editor text, and other keys are ignored.
        if(event.requester.equals(this.getClass().toString())) {
            switch(event.key) {
                case "logging_spSerialNum":
                    spInterval.getEditor().setText(event.value);
                    break;
                case "logging_chbUnitHeaders":
                    chbUnitHeaders.setSelected(Boolean.parseBoolean(event.value));
                    break;
            }
        }
    }

    @Subscribe
    private void functionChanged(MeasurementFunctionChangedEvent event) {
        System.out.println("Funktion wurde ge\u00e4ndert");
        switchUnit();
    }

    public void checkLimit(double highLim,double lowLim) {
        // Written as a negation so NaN in either limit also counts as wrong order; the dialog only
        // warns, and both Yes and No let startLogging continue and trigger the meter.
        if(!(highLim >= lowLim)) {
            System.out.println("High limit is smaller then low limit!");
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "High limit is smaller then low limit!", ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            if(alert.getResult() == ButtonType.YES) {
                System.out.println("Alert confirmed");
            }
        }
    }
}
