package com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LoggingControl;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LogTable.LogTableView;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LogTable.LogTableViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.events.ChangeLanguageEvent;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.events.StorePropertiesEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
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
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.controlsfx.control.ToggleSwitch;

/**
 * Presenter of the logging pane. It sets up the device over the serial port, runs timed or
 * max-sample-rate fetch loops on a daemon thread, and passes the results to the log table and the
 * Meas. Disp. window. Its settings are saved and restored through the event bus.
 */
public class LoggingControlViewPresenter implements Initializable {

    // LoggingControl Buttons and options
    @FXML Button btnStart, btnStop, btnClear;
    @FXML RadioButton rdBtnAbsoluteTime, rdBtnRelativeTime;
    @FXML ToggleGroup toggleGrpTime;
    @FXML Spinner<Double> spInterval, spTestTime;
    @FXML ChoiceBox chbTimeUnit;
    @FXML ProgressIndicator pgInd;
    @FXML CheckBox chbUnitHeaders;
    @FXML ToggleSwitch tglSwMeasDisp;
    @FXML TitledPane titledPane;
    @FXML HBox btnBox;

    // Labels
    @FXML Label lblTestTime, lblFetchInterval, lblTimeUnit;

    @FXML CheckBox chbMaxSampleRateLogging;

    private MeasDispView measDispView = new MeasDispView();

    private MeasDispViewPresenter measDispViewPresenter = (MeasDispViewPresenter) measDispView.getPresenter();

    @Inject EventBus eventBus;

    @Inject LogTableView loggingControlView;

    LogTableViewPresenter logTableViewPresenter;


    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);

    private volatile boolean enabled = false, absoluteTime = false;
    Stage stageMeasDisp;

    /**
     * Replaced by the first reply to FUNC:IMP? in getFunction, and kept as it is when no reply
     * arrives.
     */
    private String functionStr = "cpd";
    private ArrayList<TempMeasVal> tempMeasValues = new ArrayList<>();

    /**
     * These are in the selected time unit, so the defaults are a 10 s test time and a 1 s
     * interval.
     */
    int initialValueTestTime = 10, initialValueInterval = 1;

    // Initialize
    public void initialize(URL url, ResourceBundle rb) {
        logTableViewPresenter = (LogTableViewPresenter) loggingControlView.getPresenter();
        eventBus.register(this);

        // Initialize Buttons
        btnStart.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/start.png"))));
        btnStop.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/stop.png"))));
        btnStop.setDisable(true); // Stop button is disabled at startup

        btnClear.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/clear.png"))));
        btnClear.setDisable(true); // Clear button is disabled at startup


        // Initialize chbTimeUnit choicebox options with entries
        chbTimeUnit.setItems(FXCollections.observableArrayList("Seconds", "Minutes"));

        // Set "Seconds" as selected option
        chbTimeUnit.setValue(chbTimeUnit.getItems().get(0));

        // Set up the factory for the spinners
        SpinnerValueFactory<Double> valueFactoryTestTime = new SpinnerValueFactory.DoubleSpinnerValueFactory(1, Double.MAX_VALUE, initialValueTestTime, 0.1);
        // Test time is at least 1 and the interval at least 0.1, both stepping by 0.1.
        spTestTime.setValueFactory(valueFactoryTestTime);

        SpinnerValueFactory<Double> valueFactoryInterval = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.1, Double.MAX_VALUE, initialValueInterval, 0.1);
        spInterval.setValueFactory(valueFactoryInterval);


        // Toggle group listener
        toggleGrpTime.selectedToggleProperty().addListener((ov, toggle, newToggle) -> absoluteTime = newToggle == rdBtnAbsoluteTime);
        // Set and remove Unit Headers
        chbUnitHeaders.selectedProperty().addListener((arg, oldVal, newVal) -> {
                    logTableViewPresenter.setNoUnitHeader(newVal);
                }
        );
        // Disable interval, test time and time unit settings while max sample rate logging is selected
        chbMaxSampleRateLogging.selectedProperty().addListener((arg, oldVal, newVal) -> {
                    // In max sample rate mode the fetch loop ignores interval and test time, so
                    // these inputs are locked.
                    spTestTime.setDisable(newVal);
                    spInterval.setDisable(newVal);
                    chbTimeUnit.setDisable(newVal);
                }
        );

        // Show or close the Meas. Disp. Stage
        tglSwMeasDisp.selectedProperty().addListener((arg, oldVal, newVal) -> {
                    // Switching on always opens a new window and keeps the returned stage for
                    // later closing.
                    if(!newVal){
                        // Close Stage
                        if(stageMeasDisp.isShowing()) stageMeasDisp.close();
                    } else {
                        // Show Stage
                        stageMeasDisp = measDispViewPresenter.openInWindow(measDispView, tglSwMeasDisp);
                    }
                }
        );

        // Close Measurement Display Stage/Window if TitledPane is collapsed, open it if TitledPane is expanded
        titledPane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {
                    if (!isNowExpanded) {
                        if(stageMeasDisp != null) {
                            tglSwMeasDisp.setSelected(false); // disable toggle
                            stageMeasDisp.close(); // close Measurement Display window
                            measDispViewPresenter.setWasClosed();
                        }
                    } else {
                        // fire() flips the switch, so the toggle listener above opens the window.
                        tglSwMeasDisp.fire();
                    }
                }
        );

        // Deferred until after initialize. The buttons stay disabled until a
        // ConnectedToSerialPortEvent enables them.
        Platform.runLater(() -> {
            if (!spHandler.serialPortOpen) btnBox.setDisable(true);
        });

        // Init language
        changeLang(new ChangeLanguageEvent());

        // The listeners are attached before stored values are requested, so restored values that
        // come through these controls are posted back for storage.
        initStoreParameters();

        requestStoredParameters();
    }

    private void initStoreParameters() {
        // chbTimeUnit
        chbTimeUnit.setOnAction(e -> {
                    eventBus.post(new StorePropertiesEvent("logging_chbTimeUnit", chbTimeUnit.getValue().toString()));
                }
        );

        // spTestTime
        spTestTime.getEditor().textProperty().addListener((InvalidationListener) e -> {
                    eventBus.post(new StorePropertiesEvent("logging_spTestTime", spTestTime.getEditor().getText()));
                }
        );

        // spInterval
        spInterval.getEditor().textProperty().addListener((InvalidationListener) e -> {
                    eventBus.post(new StorePropertiesEvent("logging_spInterval", spInterval.getEditor().getText()));
                }
        );

        // chbUnitHeaders
        chbUnitHeaders.setOnAction(event -> {
                    eventBus.post(new StorePropertiesEvent("logging_chbUnitHeaders", chbUnitHeaders.isSelected() + ""));
                }
        );

        // toggleGrpTime
        toggleGrpTime.selectedToggleProperty().addListener((InvalidationListener) e -> {
                    // The radio button's text is stored, and changeLang localises it. On load,
                    // only a match with the current relative-time text selects relative time. Any
                    // other text, including one in another language, selects absolute time.
                    eventBus.post(new StorePropertiesEvent("logging_toggleGrpTime", ((RadioButton) toggleGrpTime.getSelectedToggle()).getText()));
                }
        );
    }

    private void requestStoredParameters() {
        eventBus.post(new LoadPropertiesEvent("logging_chbTimeUnit", this.getClass().toString()));
        eventBus.post(new LoadPropertiesEvent("logging_spTestTime", this.getClass().toString()));
        eventBus.post(new LoadPropertiesEvent("logging_spInterval", this.getClass().toString()));
        eventBus.post(new LoadPropertiesEvent("logging_chbUnitHeaders", this.getClass().toString()));
        eventBus.post(new LoadPropertiesEvent("logging_toggleGrpTime", this.getClass().toString()));
    }

    // ********************************************************
    // *** Executed functions if buttons are being pressed ***
    // * Start Logging */
    @FXML
    private void startLogging(){
        // Get actual impedance measurement function set at device
        getFunction();

        // Set multiplier value for minute unit to get seconds
        int timeUnitMultiplier;
        // Any value other than "Seconds" counts as minutes, so 1.5 Minutes becomes 90 s.
        if(chbTimeUnit.getValue().equals("Seconds")) timeUnitMultiplier = 1;
        else timeUnitMultiplier = 60;

        // Convert commas to dots and convert interval and test time to seconds
        double intervalSeconds = Double.parseDouble(spInterval.getEditor().getText().replace(",", ".")) * timeUnitMultiplier; // in seconds
        // The editor text is read rather than the spinner value, so a typed value counts even
        // before it is committed. The comma is replaced so "0,5" parses as 0.5. Text that is not a
        // number throws NumberFormatException.
        double testTimeSeconds = Double.parseDouble(spTestTime.getEditor().getText().replace(",", ".")) * timeUnitMultiplier; // in seconds

        // Start background logging task
        Task fetchMeasValues = startLogging(intervalSeconds, testTimeSeconds);

        // Use progress indicator to see progress of the measurement, bind progress indicator to the fetchMeasValues progress
        pgInd.progressProperty().bind(fetchMeasValues.progressProperty());

        // Disable start button and enable stop button
        btnStart.setDisable(true);
        btnStop.setDisable(false);

        // Disable clear button
        btnClear.setDisable(true);

        // Disable Meas. Disp. Toggle Button
        tglSwMeasDisp.setDisable(true);
    }

    /* Stop Logging */

    @FXML
    public void stopLogging(){
        enabled = false;
        // Returns the device to bus triggering, so it stops triggering itself after a
        // max-sample-rate run. The fetch loop exits at its next check of enabled.
        spHandler.sendSerialPort("TRIG:SOUR BUS");

        // Enable and Disable buttons
        btnStart.setDisable(false);
        btnStop.setDisable(true);
        btnClear.setDisable(false);
        tglSwMeasDisp.setDisable(false);
    }

    /* Clear Values Table and Chart*/
    @FXML
    private void clearTableView(){
        // Whatever the answer, the progress indicator is unbound and reset below.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Clear Table and Charts?", ButtonType.YES, ButtonType.NO);
        alert.showAndWait();

        if(alert.getResult() == ButtonType.YES) {
            // Clear Table Values
            logTableViewPresenter.clearTableView();
            // Disable Clear Button
            btnClear.setDisable(true);
        }

        // Reset the progress indicator on Clear button press
        pgInd.progressProperty().unbind();
        pgInd.setProgress(0);
    }

    // ***********************
    // *** Logging Methods ***

    public Task startLogging( double intervalSeconds, double testTimeSeconds) {
        // Reset temp Values
        spHandler.resetValues();

        // This runs before the caller binds the progress indicator to the new task, so the unbind
        // in clearTableView cannot detach the new binding. If the user answers No, the old rows
        // stay.
        if(logTableViewPresenter.getTableValues().size() != 0) clearTableView(); // clear old values in UI

        // Set correct Measurement Display values
        logTableViewPresenter.setMeasDispFunctionAndUnits(); // set correct function and units according to the selected measurement

        // Enable auto fetch
        try {
                // Each command is followed by a 100 ms pause before the next one is sent.
                spHandler.sendSerialPort("FETCH:AUTO ON");
                Thread.sleep(100);

            if(chbMaxSampleRateLogging.isSelected()){
                // With INT the device triggers itself. With BUS, fetchValues must send TRIG for
                // every sample.
                spHandler.sendSerialPort("TRIG:SOUR INT");
            } else {
                spHandler.sendSerialPort("TRIG:SOUR BUS");
            }
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Set only after the device is configured. The loop runs while this is true, and
        // stopLogging clears it.
        enabled = true;

        // Create fetch task and run it in a daemon thread
        Task fetchMeasValues = autoFetchMeasValues(intervalSeconds, testTimeSeconds);

        Thread fetchThread = new Thread(fetchMeasValues);
        // A daemon thread does not keep the JVM alive when the application exits.
        fetchThread.setDaemon(true);
        fetchThread.start();

        return fetchMeasValues;
    }

    /**
     * Builds the background fetch loop. In timed mode it stops at endTime; in max sample rate mode
     * it stops only when enabled is cleared.
     */
    public Task autoFetchMeasValues(double intervalSeconds, double testTimeSeconds) {
        return new Task() {
            @Override protected Object call() {
                try {
                    // Calculate end time in milli seconds
                    long endTime = System.currentTimeMillis() + (long) (testTimeSeconds*1000);

                    long startTime = System.currentTimeMillis();
                    long waitingInterval = (long) (intervalSeconds*1000);
                    BigDecimal relativeTestTime;

                    // Do test until current time passes endTime
                    while (enabled && (chbMaxSampleRateLogging.isSelected() || System.currentTimeMillis() <= endTime)) {
                        // Elapsed time since the loop began, rounded to 2 digits. With a 10 s test
                        // time and 3.5 s remaining, this gives 6.50.
                        relativeTestTime = new BigDecimal(testTimeSeconds - (endTime - System.currentTimeMillis())/1000.0);
                        // Max sample rate has no end time, so elapsed time is counted from
                        // startTime instead.
                        if(chbMaxSampleRateLogging.isSelected()) relativeTestTime = new BigDecimal((System.currentTimeMillis()-startTime)/1000.0);
                        relativeTestTime = relativeTestTime.setScale(2, RoundingMode.HALF_UP); // round to 2 digits
                        // Fetch values and get fetch offset value
                        int offset = fetchValues(relativeTestTime.doubleValue());
                        if(!chbMaxSampleRateLogging.isSelected())updateProgress(System.currentTimeMillis() - startTime, endTime - startTime); // update the progress bar

                        // Wait until next measurement cycle
                        if(!chbMaxSampleRateLogging.isSelected() && waitingInterval-offset > 0) Thread.sleep(waitingInterval - offset);
                    }

                    // Set progress to 100%
                    updateProgress(1,1);

                    System.out.println("Stopped Logging");
                    // Reached both when time runs out and after an external stopLogging. In the
                    // second case stopLogging runs twice and resends TRIG:SOUR BUS.
                    Platform.runLater(() -> stopLogging());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }
        };
    }


    /**
     * Switches the device to the measurement page and waits up to about 1 s for its reply. The
     * reply buffer is reset afterwards so that the reply does not show up among the logged values.
     */
    private void getFunction(){
        // Ask for current function and wait for result
        try {
            // Switch to measurement view
            spHandler.sendSerialPort("DISP:PAGE MEAS");
            Thread.sleep(100);
            // Ask for status
            spHandler.sendSerialPort("FUNC:IMP?");
            waitForResult();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Store returned function
        if(spHandler.getValues().size() > 0) functionStr = spHandler.getValues().get(0);

        spHandler.resetValues();
    }

    private int waitForResult(){
        int i;
        try {
            // Polls every 1 ms, at most 1000 times. It returns the number of polls made, or 0 if
            // interrupted.
            for (i = 0; spHandler.getValues().size() == 0 && i < 1000; i++) Thread.sleep(1);
            return i;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return 0;
    }

    // * Fetch Values */
    public int fetchValues(double currentTime){
        // Get Meas. Values and add to table
        try {
                // Send Trigger Command
            if(!chbMaxSampleRateLogging.isSelected())spHandler.sendSerialPort("TRIG");

            // Wait for result
            int i;
            // Waits at most about 100 ms and stops as soon as any value has arrived.
            for (i = 0; spHandler.getValues().size() == 0 && i < 100; i++) Thread.sleep(1);

            synchronized (tempMeasValues) {
                for (String tempMeasVal : spHandler.getValues()) {
                    TempMeasVal tmv = new TempMeasVal(tempMeasVal);
                    // A value equal to one already queued is added only once.
                    if(!tempMeasValues.contains(tmv)) tempMeasValues.add(tmv);
                }
            }

            // Reset spHandler values to receive new ones
            spHandler.resetValues();


            // Set receive values to view and table
            Platform.runLater(() -> {
                // Set Meas. Disp. values to stored value if opened
                if(stageMeasDisp != null && stageMeasDisp.isShowing()){
                    // Read and set Meas. Disp. Values to current values
                        ((MeasDispViewPresenter) measDispView.getPresenter()).readAndSetMeasDispValues(false);
                }

                // Set table values to current values
                synchronized (tempMeasValues) {
                    logTableViewPresenter.readAndSetTableValues(tempMeasValues, currentTime, absoluteTime);
                    // Cleared only after the table has read the batch, so each batch is shown once.
                    tempMeasValues.clear();
                }
            });

            // The caller subtracts this from the waiting interval. After 30 polls it returns 52,
            // so a 1000 ms interval sleeps 948 ms.
            return i + 22;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // On an exception the full interval is waited.
        return 0;
    }

    // ***********************

    @Subscribe
    public void handleSaveEvent(SaveEvent saveEvent){
        // Show SaveDialog of embedded LogTableViewPresenter if the pane is expanded and its window exists
        if(titledPane.isExpanded() && titledPane.getScene().getWindow() != null) {
            logTableViewPresenter.showSaveDialog(measDispViewPresenter);
        }
    }

    @Subscribe
    public void receiveConnectedToSerialPortEvent(ConnectedToSerialPortEvent event) {
        System.out.println("Connected!");
        // enable btnBox
        btnBox.setDisable(false);

        // hide the start button and show it again after a short pause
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

        // disable btnBox
        btnBox.setDisable(true);
    }

    @Subscribe
    public void changeLang(ChangeLanguageEvent event) {
        ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");

        // change language of all settings labels
        lblTestTime.setText(bundle.getString("testTime"));
        lblFetchInterval.setText(bundle.getString("intervall"));
        lblTimeUnit.setText(bundle.getString("timeUnit"));
        chbUnitHeaders.setText(bundle.getString("unitHeaders"));
        tglSwMeasDisp.setText(bundle.getString("measDisp"));
        rdBtnAbsoluteTime.setText(bundle.getString("absoluteTime"));
        rdBtnRelativeTime.setText(bundle.getString("relativeTime"));

    }

    @Subscribe
    private void receiveStoredParameters(ReturnLoadedPropertiesEvent event) {
        // Only replies addressed to this class are applied. Unknown keys are ignored.
        if (event.requester.equals(this.getClass().toString())) {
            switch (event.key) {
                case "logging_chbTimeUnit":
                    chbTimeUnit.setValue(event.value);
                    break;
                case "logging_spTestTime":
                    // Sets the editor text, which is what startLogging reads.
                    spTestTime.getEditor().setText(event.value);
                    break;
                case "logging_spInterval":
                    spInterval.getEditor().setText(event.value);
                    break;
                case "logging_chbUnitHeaders":
                    chbUnitHeaders.setSelected(Boolean.parseBoolean(event.value));
                    break;
                case "logging_toggleGrpTime":
                    if (event.value.equals(rdBtnRelativeTime.getText())) {
                        toggleGrpTime.selectToggle(rdBtnRelativeTime);
                    } else {
                        toggleGrpTime.selectToggle(rdBtnAbsoluteTime);
                    }
                    break;
            }
        }
    }
}
