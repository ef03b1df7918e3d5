/*
 * Drives the measurement display of an LCR meter. Control changes become command strings sent
 * through the shared serial handler. Replies are read back from that handler's value list by
 * index. When the window opens or a connection event arrives, a background task queries seven
 * settings in order and shows progress in a modal dialog. The reply order fixes the indexes 0 to 6
 * that are then copied into the controls. Measurement readings are triggered either once or in a
 * daemon loop controlled by the volatile autofetch flag, and each reading is written to the value
 * labels on the FX thread.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp;

import com.github.plushaze.traynotification.animations.Animations;
import com.github.plushaze.traynotification.notification.Notifications;
import com.github.plushaze.traynotification.notification.TrayNotification;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.LCRMeterPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.LCRMeterView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.UnitCalc;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.correction.CorrectionView;
import com.telratec.stmeter.app.main.MainPresenter;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.MeasurementFunctionChangedEvent;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.events.SetFirmwareEvent;
import com.telratec.stmeter.events.SetLCRMaxFrqEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.imageio.ImageIO;
import javax.inject.Inject;

import org.controlsfx.control.ToggleSwitch;

public class MeasDispViewPresenter implements Initializable {

    @FXML
    ComboBox<String> cmbFunction;
    @FXML
    ComboBox cmbRange;
    @FXML
    ComboBox cmbSpeed;
    @FXML
    Spinner spLevel;
    @FXML
    Spinner spFrequency;
    @FXML
    Spinner spBias;
    @FXML
    Label lblFunction1;
    @FXML
    Label lblFunction2;
    @FXML
    Label lblMeasValue1;
    @FXML
    Label lblMeasValue2;
    @FXML
    Label lblMeasValue1Unit;
    @FXML
    Label lblMeasValue2Unit;
    @FXML
    ChoiceBox cbLevelUnit;

    @FXML
    AnchorPane root;
    @FXML
    GridPane gridPane;
    @FXML
    ToggleButton btnPin;
    @FXML
    FontAwesomeIconView faIconView;
    @FXML
    Label lblDots2;
    @FXML
    Button btnCorrection;

    @Inject
    LCRMeterView lcrMeterView;
    @Inject
    EventBus eventBus;
    @Inject
    CorrectionView correctionView;

    private LCRMeterPresenter lcrMeterPresenter;

    /**
     * Handler for index 0, shared with the rest of the application. Every command and every reply
     * list in this class goes through it.
     */
    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
    /**
     * Scales the settle delays by the measurement speed: 1 for FAST, 2 for MED, 3 for SLOW.
     * getWaitMultiplicator sets it from the device's reply.
     */
    private int waitMultiplicator = 1;

    private Dialog getParamtersDialog;

    /**
     * Set when the speed is changed from the combo box, and cleared once getWaitMultiplicator has
     * read the new speed.
     */
    public boolean waitMultiplicatorChanged = false;

    /**
     * Volatile because the fetch thread reads it in its loop while the FX thread sets it from
     * start and stop.
     */
    private volatile boolean autofetch = false;
    private ChangeListener<Boolean> pinListener;
    /**
     * Command form of the current function, set by setMeasDispFunctionAndUnits. fetchValues and
     * readAndSetMeasDispValues branch on it.
     */
    private String functionStr;

    private Scene sceneMeasDisp;
    /**
     * While true, the next openInWindow reloads the device parameters. It starts true so that the
     * first opening always fetches them.
     */
    private boolean wasClosed = true;
    /**
     * Two labels outside this pane that receive the function's unit text when absoluteVal is set.
     * They are filled by setControlPaneLabeles.
     */
    private Label[] controlPaneLabeles = new Label[2];
    private boolean parameterSwitched = false;
    private boolean absoluteVal = false;

    /**
     * Upper frequency limit in Hz for the spinner and for clamping. SetLCRMaxFrqEvent replaces it.
     */
    double maxFrq = 10e6;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        eventBus.register(this);

        // "AUTO" is mapped to the auto-range command in handleRangeChange. Any other entry is sent
        // as the range number.
        cmbRange.getItems().addAll("AUTO", "10", "30", "100", "300", "1000", "3000", "10000", "30000", "100000");
        cmbSpeed.getItems().addAll("FAST", "MED", "SLOW");
        cmbFunction.setItems(FXCollections.observableArrayList(FunctionUtils.getFunctions()));
        cbLevelUnit.getItems().addAll("V", "mA");
        cbLevelUnit.setValue("V");
        // Frequency runs from 20 Hz to maxFrq, starts at 1000 and steps by 100. Both focus and
        // value changes send the frequency, so leaving the editor also transmits text that was
        // typed in it.
        spFrequency.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(20, maxFrq, 1000, 100));
        spFrequency.focusedProperty().addListener((obs, oldValue, newValue) -> handleFrequencyChange());
        spFrequency.valueProperty().addListener((obs, oldValue, newValue) -> handleFrequencyChange());
        // Bias runs from 0 to 50 V in 0.01 steps, and level from 0.005 to 20 in 0.05 steps. Each
        // one is sent again on every focus or value change.
        spBias.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 50, 0, 0.01));
        spBias.focusedProperty().addListener((obs, oldValue, newValue) -> handleBiasChange());
        spBias.valueProperty().addListener((obs, oldValue, newValue) -> handleBiasChange());
        spLevel.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(5e-3, 20, 1, 0.05));
        spLevel.focusedProperty().addListener((obs, oldValue, newValue) -> handleLevelChange());
        spLevel.valueProperty().addListener((obs, oldValue, newValue) -> handleLevelChange());

        // Stays hidden until setStageAndButtonFunctions attaches the pin to a real window.
        btnPin.setVisible(false);

        ContextMenu measDispContextMenu = initContextMenu(root);
        root.addEventHandler(MouseEvent.MOUSE_CLICKED,
                (e) -> {
                    if (e.getButton() == MouseButton.SECONDARY) {
                        measDispContextMenu.show(root, e.getScreenX(), e.getScreenY());
                    }
                });

        btnCorrection.setOnAction(e -> {
            correctionView.openInWindow(false);
        });
    }

    public void disableSettings() {
        cmbFunction.setDisable(true);
        cmbRange.setDisable(true);
        spFrequency.setDisable(true);
        spBias.setDisable(true);
        spLevel.setDisable(true);
        cbLevelUnit.setDisable(true);
        cmbSpeed.setDisable(true);
    }

    public void enableSettings() {
        cmbFunction.setDisable(false);
        cmbRange.setDisable(false);
        spFrequency.setDisable(false);
        spBias.setDisable(false);
        spLevel.setDisable(false);
        cbLevelUnit.setDisable(false);
        cmbSpeed.setDisable(false);
    }

    /**
     * Builds a one-item menu that exports the pane as an image. It is shown on a secondary click
     * in initialize.
     */
    private ContextMenu initContextMenu(AnchorPane anchorPane) {
        ContextMenu contextMenu = new ContextMenu();

        MenuItem cmItem = new MenuItem("Export to .PNG");
        cmItem.setOnAction((e) -> saveToPNG());
        contextMenu.getItems().addAll(cmItem);

        return contextMenu;
    }

    /**
     * Reuses one Scene across openings so the view keeps its state, but creates a new Stage each
     * time. The stage is placed in the lower right corner of the primary screen's visual bounds.
     * Its size is only known after show, which is why the position is set after that call. Closing
     * the window clears the toggle switch that opened it.
     */
    public Stage openInWindow(MeasDispView measDispView, ToggleSwitch tglSwMeasDisp) {
        Stage stageMeasDisp = new Stage();
        if (sceneMeasDisp == null) {
            sceneMeasDisp = new Scene(measDispView.getView(), 857, 489);
        }
        setStageAndButtonFunctions(stageMeasDisp);

        if (wasClosed) {
            // The parameter fetch runs before the stage is shown. It needs root to already belong
            // to the cached scene, because the dialog uses root's window as its owner.
            initGetParamtersDialog();
        }
        stageMeasDisp.setTitle("Measurement Display");
        stageMeasDisp.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/icon.png")));
        stageMeasDisp.setScene(sceneMeasDisp);

        stageMeasDisp.setOnCloseRequest(e -> tglSwMeasDisp.setSelected(false));

        stageMeasDisp.show();

        Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();
        stageMeasDisp.setX((primScreenBounds.getMaxX() - stageMeasDisp.getWidth()));
        stageMeasDisp.setY((primScreenBounds.getMaxY() - stageMeasDisp.getHeight()));
        wasClosed = false;

        // Without an open port, only a three-second tray notice appears. initGetParamtersDialog
        // has then taken its not-connected path.
        if (!spHandler.serialPortOpen) {
            TrayNotification tray = new TrayNotification();
            tray.setTray("No Connection", "Please connect to device.", Notifications.NOTICE);
            tray.setAnimation(Animations.FADE);
            tray.showAndDismiss(Duration.seconds(3));
        }

        return stageMeasDisp;
    }

    public void setWasClosed() {
        wasClosed = true;
    }

    /**
     * Sends the selected function, announces the change on the event bus, and relabels the
     * display. posting inside runLater delays subscribers until the current FX event has finished.
     */
    @FXML
    public void handleFunctionChange() {
        spHandler.sendSerialPort("FUNC:IMP " + FunctionUtils.getFunctionCommandString(cmbFunction.getValue()));
        Platform.runLater(() -> eventBus.post(new MeasurementFunctionChangedEvent()));
        setMeasDispFunctionAndUnits(FunctionUtils.getFunctionCommandString(cmbFunction.getValue()));
        if (absoluteVal && controlPaneLabeles.length > 1) {
            // Both outside labels get the same unit: index 1 of the function's units when the
            // parameters are switched, otherwise index 0.
            Arrays.stream(controlPaneLabeles).forEach((lbl) -> lbl.setText(FunctionUtils.getUnits(functionStr)[parameterSwitched ? 1 : 0]));
        }
    }

    /**
     * Clamps the editor text into 20..maxFrq and then sends whatever text remains. For example,
     * typing 5 sets the text to "20", and "FREQ 20.0HZ" is sent. Text that is not a number makes
     * parseDouble throw NumberFormatException.
     */
    @FXML
    public void handleFrequencyChange() {
        if ((Double) spFrequency.getValue() < 20 || Double.parseDouble(spFrequency.getEditor().getText()) < 20) {
            spFrequency.getEditor().setText("20");
        } else if ((Double) spFrequency.getValue() > maxFrq || Double.parseDouble(spFrequency.getEditor().getText()) > maxFrq) {
            spFrequency.getEditor().setText(String.valueOf(maxFrq));
        }

        spHandler.sendSerialPort("FREQ " + Double.parseDouble(spFrequency.getEditor().getText()) + "HZ");
    }

    @FXML
    public void handleLevelChange() {
        if (cbLevelUnit.getValue().toString().equals("V")) {
            spHandler.sendSerialPort("VOLT " + spLevel.getEditor().getText().replace(",", ".") + cbLevelUnit.getValue().toString());
        } else {
            spHandler.sendSerialPort("CURR " + spLevel.getEditor().getText().replace(",", ".") + cbLevelUnit.getValue().toString());
        }
    }

    @FXML
    public void handleRangeChange() {
        if (cmbRange.getValue().toString().equals("AUTO")) {
            spHandler.sendSerialPort("FUNC:IMP:RANG:AUTO ON");
        } else {
            spHandler.sendSerialPort("FUNC:IMP:RANG " + cmbRange.getValue().toString());
        }
    }

    @FXML
    public void handleBiasChange() {
        // Sends the raw editor text with a comma normalized to a dot. No unit is appended and the
        // value is not checked against the spinner range.
        spHandler.sendSerialPort("BIAS:VOLT " + spBias.getEditor().getText().replace(",", "."));
    }

    @FXML
    public void handleSpeedChange() {
        // The device now measures at a different speed, so the flag tells code that reads it that
        // the delay factor is out of date.
        spHandler.sendSerialPort("APER " + cmbSpeed.getValue().toString());
        waitMultiplicatorChanged = true;
    }

    /**
     * With an open port, this runs getParameters on a daemon thread behind a modal progress
     * dialog. If every reply arrives, it copies the replies into the controls and takes one
     * reading. Without a port, it places a "connect" notice on the LCR meter's graphics stack, but
     * only when that presenter reports the measurement display.
     */
    public void initGetParamtersDialog() {
        lcrMeterPresenter = (LCRMeterPresenter) lcrMeterView.getPresenter();

        if (spHandler.serialPortOpen) {
            // Removes any overlay from the graphics stack, such as the connect notice added by the
            // else branch.
            lcrMeterPresenter.removeFromStackPaneGraphics();

            getParamtersDialog = new Dialog();
            getParamtersDialog.initOwner(root.getScene().getWindow());
            getParamtersDialog.setTitle("Progress");
            getParamtersDialog.setHeaderText("Fetching device parameters");
            getParamtersDialog.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/port.png"))));

            VBox content = new VBox();
            content.setSpacing(10);
            Label lblMessage = new Label();
            ProgressBar progressBar = new ProgressBar(0);
            progressBar.setPrefWidth(500);
            content.getChildren().addAll(lblMessage, progressBar);
            getParamtersDialog.getDialogPane().setContent(content);

            Task getParamters = getParameters();

            getParamters.messageProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    lblMessage.setText(newValue);
                }
            });

            // The bar follows the task's progress, which runs from 1/6 to 6/6 as each query is
            // sent.
            progressBar.progressProperty().bind(getParamters.progressProperty());

            Thread threadGetParameters = new Thread(getParamters);
            threadGetParameters.setDaemon(true);
            threadGetParameters.start();

            // Call returns false instead of throwing when a query times out, so the task still
            // succeeds and this handler closes the dialog in every case except an exception.
            getParamters.setOnSucceeded(event -> {
                getParamtersDialog.close();
            });

            // A JavaFX Dialog closes only when it has a cancel-type button, which ButtonType.CLOSE
            // is. The button is added but hidden, and binding managed to visible keeps it out of
            // the layout.
            getParamtersDialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
            Node closeButton = getParamtersDialog.getDialogPane().lookupButton(ButtonType.CLOSE);
            closeButton.managedProperty().bind(closeButton.visibleProperty());
            closeButton.setVisible(false);

            // Blocks here until the task succeeds and closes the dialog. Only then are values 0 to
            // 6 read, if the device answered every query.
            getParamtersDialog.showAndWait();
            if (!Boolean.TRUE.equals(getParamters.getValue())) {
                return;
            }

            // Index 0 is the speed reply, and only the text before the first comma is used. Index
            // 1 is the function in command form, so it is converted to the display string for the
            // combo box.
            cmbSpeed.setValue(spHandler.getValues().get(0).split(",")[0]);
            cmbFunction.setValue(FunctionUtils.getFunctionDispString(spHandler.getValues().get(1)));
            setMeasDispFunctionAndUnits(spHandler.getValues().get(1));
            // Index 2 is the auto-range reply, where "1" selects "AUTO". Otherwise index 3, the
            // range reply or the fallback "100", is shown.
            if (spHandler.getValues().get(2).equals("1")) {
                cmbRange.setValue("AUTO");
            } else {
                cmbRange.setValue(spHandler.getValues().get(3));
            }
            // Indexes 4 to 6 hold bias, frequency and level, and each is formatted by UnitCalc
            // without a unit. For the frequency, the first character of the formatted text is
            // dropped before it is put in the editor.
            spBias.getEditor().setText(UnitCalc.calcVal(spHandler.getValues().get(4), true, "")[0]);
            spFrequency.getEditor().setText(UnitCalc.calcVal(spHandler.getValues().get(5), true, "")[0].substring(1));
            spLevel.getEditor().setText(UnitCalc.calcVal(spHandler.getValues().get(6), true, "")[0]);

            // Spins until the reply list reads as empty, so that the reading fetched next lands at
            // index 0.
            spHandler.resetValues();
            while (spHandler.getValues().size() != 0) {
            }

            fetchValues();
        } else if (lcrMeterPresenter.isMeasurementDisplay()) {
            Text message = new Text("Please connect to the device!");
            message.setFont(new Font(32));
            VBox container = new VBox(message);
            container.setAlignment(Pos.CENTER);
            container.setMaxHeight(150);
            container.setStyle("-fx-background-color: white; -fx-border-style: solid;");
            container.setPadding(new Insets(10, 50, 10, 50));
            lcrMeterPresenter.addToStackPaneGraphics(container);
        }
    }

    /**
     * Returns a task that puts the device on bus trigger and then sends seven queries one at a
     * time. Each query waits for its reply to extend the handler's value list, so replies end up
     * at indexes 0 to 6 in query order. It returns false on the first query with no reply, or when
     * interrupted.
     */
    public Task getParameters() {
        return new Task<Boolean>() {
            @Override
            protected Boolean call() {
                try {
                    // Sets waitMultiplicator from a speed query and consumes that reply before the
                    // reply list is reset here.
                    getWaitMultiplicator();

                    spHandler.resetValues();
                    spHandler.sendSerialPort("TRIG:SOUR BUS");
                    // Waits 50, 100 or 150 ms for FAST, MED or SLOW so the trigger change settles
                    // before the first query.
                    Thread.sleep(50 * waitMultiplicator);
                    updateMessage("Get Speed");
                    updateProgress(1, 6);
                    spHandler.sendSerialPort("APER?");

                    if (!waitForReply(0)) {
                        return false;
                    }

                    updateMessage("Get Function");
                    updateProgress(2, 6);
                    spHandler.sendSerialPort("FUNC:IMP?");
                    if (!waitForReply(1)) {
                        return false;
                    }

                    updateMessage("Get Range");
                    updateProgress(3, 6);
                    spHandler.sendSerialPort("FUNC:IMP:RANG:AUTO?");
                    if (!waitForReply(2)) {
                        return false;
                    }

                    // fall back to range "100" if the device does not answer in time
                    int timeout = 200;
                    spHandler.sendSerialPort("FUNC:IMP:RANG?");
                    while (spHandler.getValues().size() == 3) {
                        if (timeout == 0) {
                            spHandler.getValues().add("100");
                            break;
                        }

                        Thread.sleep(1);
                        timeout--;
                    }

                    updateMessage("Get Bias");
                    updateProgress(4, 6);
                    spHandler.sendSerialPort("BIAS:VOLT?");
                    if (!waitForReply(4)) {
                        return false;
                    }

                    updateMessage("Get Frequency");
                    updateProgress(5, 6);
                    spHandler.sendSerialPort("FREQ?");
                    if (!waitForReply(5)) {
                        return false;
                    }

                    updateMessage("Get Voltage");
                    updateProgress(6, 6);
                    spHandler.sendSerialPort("VOLT?");
                    if (!waitForReply(6)) {
                        return false;
                    }

                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    return false;
                }

                return true;
            }
        };
    }

    /**
     * Waits for the reply list to grow past size, at most 2000 passes of at least 1 ms each.
     *
     * @return false if no reply came in that time
     */
    private boolean waitForReply(int size) throws InterruptedException {
        // The loop ends as soon as the size differs from the argument. A list that is already
        // longer, or one that shrinks, also counts as a reply.
        for (int i = 0; spHandler.getValues().size() == size; i++) {
            if (i >= 2000) {
                return false;
            }
            Thread.sleep(1);
        }
        return true;
    }

    /**
     * The loop takes one reading per pass until stopFetchValues clears autofetch. Any exception,
     * including an interrupt, ends the loop without a message, and the task still reports true.
     */
    public Task autoFetchMeasValues() {
        return new Task<Boolean>() {
            @Override
            protected Boolean call() {
                try {
                    while (autofetch) {
                        fetchValues();
                        Thread.sleep(1);
                    }
                } catch (Exception e) {
                }
                return true;
            }
        };
    }

    /**
     * Triggers one reading, waits for a reply at index 0, and hands display of it to the FX
     * thread. The timeout result of waitForReply is ignored, and readAndSetMeasDispValues skips an
     * empty list on its own.
     */
    public void fetchValues() {
        try {
            // When the selected device name is "ST2826", a trigger and a fetch query are separated
            // by 100 ms. Function strings containing "lan", "lbn", "latn" or "lbtn" get a 500 ms
            // wait, and the list is cleared and given 200 ms more before the fetch. Every other
            // case sends "*TRG".
            if (MainPresenter.getSelectedDeviceName().equals("ST2826")) {
                spHandler.sendSerialPort("TRIG");
                Thread.sleep(100);
                spHandler.sendSerialPort("FETC?");
            } else if (functionStr.contains("lan") || functionStr.contains("lbn") || functionStr.contains("latn") || functionStr.contains("lbtn")) {
                spHandler.sendSerialPort("TRIG");
                Thread.sleep(500);
                spHandler.getValues().clear();
                Thread.sleep(200);
                spHandler.sendSerialPort("FETC?");
            } else {
                spHandler.sendSerialPort("*TRG");
            }

            waitForReply(0);
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    readAndSetMeasDispValues(true);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the first reply, a comma-separated pair, with each number scaled by UnitCalc together
     * with the function's unit. The "dcr" function has a single value, so only the first number is
     * used. A reply starting with "1:" is not treated as a reading. resetOn lets a caller keep the
     * reply list instead of resetting it.
     */
    public void readAndSetMeasDispValues(boolean resetOn) {
        try {
            if (spHandler.getValues().size() != 0 && !spHandler.getValues().get(0).startsWith("1:")) {
                if (!functionStr.equals("dcr")) {
                    String[] tempValues = spHandler.getValues().get(0).split(",");
                    String[] value1AndUnit1 = UnitCalc.calcVal(tempValues[0], true, FunctionUtils.getUnits(functionStr)[0]);
                    String[] value2AndUnit2 = UnitCalc.calcVal(tempValues[1], true, FunctionUtils.getUnits(functionStr)[1]);
                    lblMeasValue1.setText(value1AndUnit1[0]);
                    lblMeasValue2.setText(value2AndUnit2[0]);
                    lblMeasValue1Unit.setText(value1AndUnit1[1]);
                    lblMeasValue2Unit.setText(value2AndUnit2[1]);
                } else {
                    String[] tempValues = spHandler.getValues().get(0).split(",");
                    String[] value1AndUnit1 = UnitCalc.calcVal(tempValues[0], true, FunctionUtils.getUnits(functionStr)[0]);
                    lblMeasValue1.setText(value1AndUnit1[0]);
                    lblMeasValue1Unit.setText(value1AndUnit1[1]);
                }

                if (resetOn) {
                    spHandler.resetValues();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the command form of the function and sets the name and unit labels from
     * FunctionUtils. "dcr" hides the whole second row, including the separator label, because it
     * yields only one value.
     */
    public void setMeasDispFunctionAndUnits(String functionStr) {
        this.functionStr = functionStr;

        if (!functionStr.equals("dcr")) {
            lblFunction2.setText(FunctionUtils.getFunctions(functionStr)[1]);
            lblMeasValue2Unit.setText(FunctionUtils.getUnits(functionStr)[1]);
            lblFunction2.setVisible(true);
            lblMeasValue2Unit.setVisible(true);
            lblMeasValue2.setVisible(true);
            lblDots2.setVisible(true);
        } else {
            lblFunction2.setVisible(false);
            lblMeasValue2Unit.setVisible(false);
            lblMeasValue2.setVisible(false);
            lblDots2.setVisible(false);
        }

        lblFunction1.setText(FunctionUtils.getFunctions(functionStr)[0]);
        lblMeasValue1Unit.setText(FunctionUtils.getUnits(functionStr)[0]);
    }

    /**
     * Asks the device for its speed and maps the first token of the reply to 1, 2 or 3. It then
     * waits 200, 400 or 600 ms. The method is synchronized so that only one caller at a time sends
     * the query and consumes index 0. If the reply times out, the factor stays 1 and the flag is
     * not cleared.
     */
    public synchronized void getWaitMultiplicator() {
        waitMultiplicator = 1;
        try {
            spHandler.sendSerialPort("APER?");

            if (!waitForReply(0)) {
                return;
            }

            if (spHandler.getValues().get(0).split(",")[0].equals("MED")) {
                waitMultiplicator = 2;
            } else if (spHandler.getValues().get(0).split(",")[0].equals("SLOW")) {
                waitMultiplicator = 3;
            }
            Thread.sleep(200 * waitMultiplicator);

            spHandler.resetValues();
            waitMultiplicatorChanged = false;
        } catch (Exception ex) {

        }
    }

    /**
     * Switches the device to its internal trigger and starts a daemon thread running
     * autoFetchMeasValues. autofetch must be true before the thread starts, or its loop would exit
     * at once.
     */
    public void startFetchValues() {
        getFunction();
        spHandler.resetValues();
        spHandler.sendSerialPort("TRIG:SOUR INT");

        autofetch = true;
        Task fetchMeasValues = autoFetchMeasValues();
        Thread fetchThread = new Thread(fetchMeasValues);
        fetchThread.setDaemon(true);
        fetchThread.start();
    }

    /**
     * Clearing the flag lets the fetch loop finish its current pass and end. The device goes back
     * to bus trigger, as the parameter fetch expects.
     */
    public void stopFetchValues() {
        autofetch = false;
        spHandler.sendSerialPort("TRIG:SOUR BUS");
        spHandler.resetValues();
    }

    /**
     * The labels and flags are only used by handleFunctionChange, so they take effect from the
     * next function change.
     */
    public void setControlPaneLabeles(Label lbl1, Label lbl2, boolean absoluteVal, boolean parameterSwitched) {
        controlPaneLabeles[0] = lbl1;
        controlPaneLabeles[1] = lbl2;
        this.parameterSwitched = parameterSwitched;
        this.absoluteVal = absoluteVal;
    }

    /**
     * Moves the pin button's always-on-top listener to the given stage. The old listener is
     * removed first, so that a closed stage stops being toggled. Unselecting the pin leaves the
     * new stage not on top.
     */
    public void setStageAndButtonFunctions(Stage stage) {
        btnPin.setVisible(true);
        if (pinListener != null) {
            btnPin.selectedProperty().removeListener(pinListener);
        }
        pinListener = (obs, oldVal, newVal) -> stage.setAlwaysOnTop(newVal);
        btnPin.selectedProperty().addListener(pinListener);

        btnPin.setSelected(false);
    }

    public void setFunctionToDcr() {
        cmbFunction.setValue(FunctionUtils.getFunctionDispString("dcr"));
    }

    public String getFunction() {
        return cmbFunction.getValue();
    }

    /**
     * These getters return display strings. Level and bias are reparsed, so "1" becomes "1.0 V".
     * Text that is not a number makes parseDouble throw NumberFormatException.
     */
    public String getFrequency() {
        return spFrequency.getEditor().getText() + " Hz";
    }

    public String getRange() {
        return cmbRange.getValue().toString();
    }

    public String getLevel() {
        return Double.parseDouble(spLevel.getEditor().getText().replace(",", ".")) + " " + cbLevelUnit.getValue();
    }

    public String getBias() {
        return Double.parseDouble(spBias.getEditor().getText().replace(",", ".")) + " V";
    }

    private void saveToPNG() {
        // The snapshot is taken before the file chooser opens, so the image shows the display at
        // the moment the menu item was chosen. SwingFXUtils converts it for ImageIO.
        WritableImage image = root.snapshot(new SnapshotParameters(), null);

        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("PNG (*.png)", "*.png");
        fileChooser.getExtensionFilters().add(extFilter);
        fileChooser.setTitle("Save Measurement Display");
        fileChooser.setInitialFileName("measurement_display");
        // A cancelled chooser returns null, and then nothing is written.
        File file = fileChooser.showSaveDialog(new Stage());

        try {
            if (file != null) {
                ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
            }
        } catch (IOException e) {
            e.printStackTrace();
            new Alert(Alert.AlertType.ERROR, "Could not save the image: " + e.getMessage()).showAndWait();
        }
    }

    public void setDisableBIAS(boolean disableBIAS) {
        spBias.setDisable(disableBIAS);
    }

    public void setDisableFrq(boolean disableFrq) {
        spFrequency.setDisable(disableFrq);
    }

    /**
     * Only reloads parameters when the pane is already in a scene, because the dialog needs the
     * scene's window as its owner.
     */
    @Subscribe
    private void receiveConnectedToSerialPortEvent(ConnectedToSerialPortEvent event) {
        System.out.println("receiveConnectedToSerialPortEvent");
        if (root.getScene() != null) {
            initGetParamtersDialog();
        }
    }

    @Subscribe
    private void receiveNotConnectedToSerialPortEvent(NotConnectedToSerialPortEvent event) {
        System.out.println("receiveNotConnectedToSerialPortEvent");
        stopFetchValues();
    }

    /**
     * A new value factory is needed because the old one keeps its own maximum. The new one starts
     * again at 1000 Hz.
     */
    @Subscribe
    private void setMaxFrq(SetLCRMaxFrqEvent event) {
        maxFrq = event.getMaxFrq();
        spFrequency.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(20, maxFrq, 1000, 100));
    }

    /**
     * Reloads the function list from FunctionUtils after firmware or device information changes.
     */
    @Subscribe
    private void deviceChanged(SetFirmwareEvent event) {
        cmbFunction.setItems(FXCollections.observableArrayList(FunctionUtils.getFunctions()));
    }
}
