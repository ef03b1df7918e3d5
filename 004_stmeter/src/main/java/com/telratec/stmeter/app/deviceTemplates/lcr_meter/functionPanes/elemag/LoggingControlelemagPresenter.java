/*
 * Drives a logging session with an LCR meter over the shared serial handler, filling the log table
 * presenter and, when its window is open, the measurement display. Start reads the meter's
 * impedance function, sets the row serial number and prefix, and locks the controls. It then runs
 * a daemon task that switches to bus triggering, fetches one reading and calls stopLogging, which
 * restores internal triggering and unlocks the controls. Clear resets the table and the
 * serial-number offset. The presenter registers on the event bus for save, connection, language
 * and stored-property events, and persists the unit-header checkbox through property events.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.elemag;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ElemagLogTable.LogTableElemagView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ElemagLogTable.LogTableViewElemagPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.app.main.MainPresenter;
import com.telratec.stmeter.events.ChangeLanguageEvent;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.LoadPropertiesEvent;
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
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.controlsfx.control.ToggleSwitch;

public class LoggingControlelemagPresenter implements Initializable {

    //Logging Control Pane
    @FXML
    Button btnStart, btnStop, btnClear;
    @FXML
    Spinner<Double> spInterval;
    @FXML
    ProgressIndicator pgInd;
    @FXML
    CheckBox chbUnitHeaders;
    @FXML
    ToggleSwitch tglSwMeasDisp;
    @FXML
    TitledPane titledPane;
    @FXML
    HBox btnBox;
    @FXML
    Label lblSerialNum;
    @FXML
    TextField tfSerialNum, tfSerialNumPrefix;

    //Measurement Display
    private MeasDispView measDispView = new MeasDispView();
    /**
     * Built eagerly with its own presenter; the display window opened from it by the toggle switch
     * is kept in stageMeasDisp.
     */
    private MeasDispViewPresenter measDispViewPresenter = (MeasDispViewPresenter) measDispView.getPresenter();

    //Model & EventBus
    @Inject
    EventBus eventBus;


    //View & Presenter
    @Inject
    LogTableElemagView loggingControlView;
    LogTableViewElemagPresenter logTableViewPresenter;


    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);


    private boolean enabled = false;
    /**
     * Never changed in this class, so table rows always receive false as their absolute-time flag.
     */
    private boolean absoluteTime = false;
    Stage stageMeasDisp;


    /**
     * Holds "cpd" until getFunction stores the meter's first reply to FUNC:IMP?; fetchValues picks
     * its trigger sequence from this text.
     */
    private String functionStr ="cpd";
    boolean isAbsoluteCompare = false;

    /**
     * Added to the entered serial number on each start and reset to 0 only by a confirmed clear.
     */
    int count = 0;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        logTableViewPresenter = (LogTableViewElemagPresenter) loggingControlView.getPresenter();

        // Registration comes before requestStoredParameters posts its request, so the reply can
        // reach receiveStoredParameters.
        eventBus.register(this);


        // load and set images
        btnStart.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/start.png"))));
        btnStop.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/stop.png"))));
        // Stop and Clear start disabled because nothing is logging and the table is empty.
        btnStop.setDisable(true);
        btnClear.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/clear.png"))));
        btnClear.setDisable(true);

        tfSerialNum.setText("1");

        // Turning the switch off closes the window only if it is showing; every other change,
        // including switching on, opens a new window through the display presenter.
        tglSwMeasDisp.selectedProperty().addListener((arg, oldVal, newVal) -> {
            if (!newVal && stageMeasDisp.isShowing()) {
                stageMeasDisp.close();
            } else {
                stageMeasDisp = measDispViewPresenter.openInWindow(measDispView, tglSwMeasDisp);

            }
        });

        // Collapsing closes an open display window and marks it closed; expanding fires the switch
        // so the listener above handles the window.
        titledPane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {
            if (!isNowExpanded) {
                //triggered on collapse
                if (stageMeasDisp != null) {
                    tglSwMeasDisp.setSelected(false);
                    stageMeasDisp.close();
                    measDispViewPresenter.setWasClosed();
                }
            } else {
                //Triggered on expand
                tglSwMeasDisp.fire();
            }
        });

        Platform.runLater(() -> {
            if (!spHandler.serialPortOpen) {
                btnBox.setDisable(true);
            }
        });

        // The checkbox restored from stored properties goes through setSelected, which raises no
        // action event, so restoring it does not store the value again.
        initStoreParameters();
        requestStoredParameters();
    }

    public void initializeMeasureMode() {
        try {
            spHandler.sendSerialPort("COMP:MODE ATOL");

            //Warten auf Meter Befehle
            Thread.sleep(100);
            spHandler.sendSerialPort("COMP:BIN:CLE");

            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initStoreParameters() {

        chbUnitHeaders.setOnAction(e -> {
            // The boolean is stored as "true" or "false", which receiveStoredParameters reads back
            // with Boolean.parseBoolean.
            eventBus.post(new StorePropertiesEvent("logging_chbUnitHeaders", chbUnitHeaders.isSelected() + ""));
        });
    }

    private void requestStoredParameters() {
        // The class string identifies this presenter, and replies are accepted only when it comes
        // back as their requester.
        eventBus.post(new LoadPropertiesEvent("logging_chbUnitHeaders", this.getClass()
                .toString()));
    }


    /*
    **************************
    ****HANDLER METHODS  ****
    **************************
     */

    @FXML
    private void startLoggingFunction() throws InterruptedException {

        // Runs on the FX thread and can block it while waitForResult polls for the meter's reply.
        getFunction();

        // With "1" entered, the first start uses serial number "1" and the next uses "2".
        // Non-numeric text makes parseInt throw before any field is disabled.
        logTableViewPresenter.setSerialNumber(String.valueOf((Integer.parseInt(tfSerialNum.getText()) + count)));
        logTableViewPresenter.setSerialNumberPrefix(tfSerialNumPrefix.getText());
        tfSerialNum.setDisable(true);
        tfSerialNumPrefix.setDisable(true);
        count++;
        Task fetchMeasValues = startLogging();
        // Binding the indicator to the task shows 1 when the single fetch ends; clearTableView
        // unbinds it.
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
        // Returns the meter to internal triggering after startLogging set it to BUS.
        spHandler.sendSerialPort("TRIG:SOUR INT");

        // Deferred to the FX thread, because the fetch task also calls this.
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


        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Clear Table and Charts?", ButtonType.YES, ButtonType.NO);
        alert.showAndWait();

        // Closing the dialog without YES keeps the table, the serial offset and the locked serial
        // fields.
        if (alert.getResult() == ButtonType.YES) {
            logTableViewPresenter.clearTableView();
            btnClear.setDisable(true);
            tfSerialNum.setDisable(false);
            tfSerialNumPrefix.setDisable(false);
            count = 0;
        }

        // Runs whether or not the table was cleared, so the progress indicator, the unit-header
        // checkbox and the display settings are released after any answer.
        pgInd.progressProperty().unbind();
        pgInd.setProgress(0);
        chbUnitHeaders.setDisable(false);
        measDispViewPresenter.enableSettings();

    }

    /*
    ********************************************************************++
    ****FETCHING AND DISPLAYING VALUES (TO TABLE / CHARTS / MEASDISPLAY****
    *********************************************************************+
     */

    public Task startLogging() throws InterruptedException {
        // Values are reset before triggering so that the read-back contains only this session's
        // replies.
        spHandler.resetValues();

        logTableViewPresenter.setMeasDispFunctionAndUnits();

        spHandler.sendSerialPort("TRIG:SOUR BUS");

        enabled = true;
        Task fetchMeasValues = autoFetchMeasValues();
        Thread fetchThread = new Thread(fetchMeasValues);
        // A daemon thread does not keep the JVM running if the application exits during a fetch.
        fetchThread.setDaemon(true);
        fetchThread.start();

        return fetchMeasValues;

    }

    public Task autoFetchMeasValues() {
        return new Task() {
            @Override
            protected Object call() {
                try {
                    // One fetch at time 0 per start; stopLogging is called from this worker
                    // thread, which is why it defers its UI changes.
                    fetchValues(0);
                    this.updateProgress(1, 1);
                    stopLogging();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return true;
            }
        };
    }

    private void getFunction(){
        try {
            spHandler.sendSerialPort("DISP:PAGE MEAS");
            Thread.sleep(100);
            spHandler.sendSerialPort("FUNC:IMP?");
            waitForResult();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // With no reply after waiting, the previous functionStr is kept.
        if (spHandler.getValues().size() > 0) {
            functionStr = spHandler.getValues().get(0);
        }
        // Reset so the function reply is not read later as a measurement.
        spHandler.resetValues();
    }

    /**
     * Polls about once per millisecond until a value arrives or 15000 polls pass, and returns the
     * poll count: a reply after 40 polls gives 40. An interrupt returns 0.
     */
    private int waitForResult() {
        int i;
        try {
            for (i = 0; spHandler.getValues().size() == 0; i++) {
                if (i >= 15000) {
                    break;
                }
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return 0;
        }
        return i;

    }

    public int fetchValues(double currentTime) {
        try {

            // For an ST2826 the sequence is TRIG, a 100 ms pause, then FETC?, whatever the
            // function.
            if (MainPresenter.getSelectedDeviceName().equals("ST2826")) {
                spHandler.sendSerialPort("TRIG");
                Thread.sleep(100);
                spHandler.sendSerialPort("FETC?");
            } else {
                // Functions whose text contains none of these substrings get a single *TRG. The
                // others get TRIG, a pause, a cleared value list and then FETC?, so only the fetch
                // reply is read.
                if (!(functionStr.contains("lan") || functionStr.contains("lbn") || functionStr.contains("latn") || functionStr.contains("lbtn"))) {
                    spHandler.sendSerialPort("*TRG");
                } else {
                    spHandler.sendSerialPort("TRIG");
                    Thread.sleep(100);
                    spHandler.getValues().clear();
                    Thread.sleep(200);
                    spHandler.sendSerialPort("FETC?");
                }
            }
            int i = 0;
            waitForResult();

            // The display and table read the received values on the FX thread; the display is
            // updated only if its window is showing.
            Platform.runLater(() -> {
                if (stageMeasDisp != null && stageMeasDisp.isShowing())
                    ((MeasDispViewPresenter) measDispView.getPresenter()).readAndSetMeasDispValues(false);
                logTableViewPresenter.readAndSetTableValues(currentTime, absoluteTime);
            });
            // i stays 0, so a successful call returns 22 and a failed one returns 0.
            return i + 22;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }


    @Subscribe
    public void handleSaveEvent(SaveEvent saveEvent) {
        if (titledPane.isExpanded() && titledPane.getScene().getWindow() != null) {
            logTableViewPresenter.showSaveDialog(measDispViewPresenter);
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
        // getBundle uses the current default locale, so this picks up whichever language the
        // change event set before posting.
        ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");
        chbUnitHeaders.setText(bundle.getString("unitHeaders"));
        tglSwMeasDisp.setText(bundle.getString("measDisp"));
        lblSerialNum.setText(bundle.getString("startWithSN"));
    }

    @Subscribe
    private void receiveStoredParameters(ReturnLoadedPropertiesEvent event) {
        // Replies meant for other presenters share the event type and are ignored by comparing the
        // requester string.
        if (event.requester.equals(this.getClass().
                toString())) {
            switch (event.key) {
                case "logging_spSerialNum":
                    // A value under this key goes into the interval spinner's editor text; only
                    // the checkbox key is requested in this class.
                    spInterval.getEditor().setText(event.value);
                    break;
                case "logging_chbUnitHeaders":
                    chbUnitHeaders.setSelected(Boolean.parseBoolean(event.value));
                    break;
            }
        }
    }


}
