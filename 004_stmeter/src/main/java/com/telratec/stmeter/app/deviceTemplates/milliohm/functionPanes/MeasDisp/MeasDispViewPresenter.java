package com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDisp;

import com.github.plushaze.traynotification.animations.Animations;
import com.github.plushaze.traynotification.notification.Notifications;
import com.github.plushaze.traynotification.notification.TrayNotification;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmPresenter;
import com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmView;
import com.telratec.stmeter.app.deviceTemplates.milliohm.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.milliohm.Uitls.UnitCalc;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.MeasurementFunctionChangedEvent;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.events.SetFirmwareEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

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

/**
 * Presenter of the measurement display. It sends settings to the device over the serial port,
 * reads the device's settings back into the comboboxes, and fills the value labels from replies
 * that SerialPortHandler collects in its values list.
 */
public class MeasDispViewPresenter implements Initializable {

    @FXML
    ComboBox<String> cmbFunction;
    @FXML
    ComboBox cmbRange;
    @FXML
    ComboBox cmbSpeed;
    @FXML
    ComboBox cmbMeasMode;
    @FXML
    ComboBox cmbTrigDelay;
    @FXML
    ComboBox cmbDisp;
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
    MilliohmView milliohmView;

    @Inject
    EventBus eventBus;

    // taken from the milliohm view
    private MilliohmPresenter milliohmPresenter;
    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
    // used to calculate the time that the fetch thread waits for a response to "TRIG:SOUR BUS"
    private int waitMultiplicator = 1;
    // shows the progress of fetching the device parameters
    private Dialog getParamtersDialog;
    // will be set on true when speed, display or meas mode is changed
    public boolean waitMultiplicatorChanged = false;
    // is set on true when startFetchValues is called
    // is set on false when stopFetchValues is called
    private volatile boolean autofetch = false;
    private String functionStr;

    // the scene of the measdisp view
    private Scene sceneMeasDisp;
    // was the measdisp view closed
    private boolean wasClosed = true;

    // the labels in the ctrl pane
    private Label[] controlPaneLabeles = new Label[2];
    // for nv-meter uF and abs values differ from the others
    private boolean parameterSwitched = false;
    private boolean absoluteVal = false;
    // limit for the maximum available frequency (10 MHz)
    double maxFrq = 1e7;
    // the current listener for pinning the stage on top
    private ChangeListener<Boolean> pinListener;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Registering makes the @Subscribe handlers at the end of this class receive connect,
        // disconnect and firmware events.
        eventBus.register(this);

        // Every entry except AUTO is sent unchanged after "FUNC:IMP:RES:RANG ".
        cmbRange.getItems().addAll(new Object[]{"AUTO", "20m", "200m", "2", "20", "200", "2k", "20k", "100k", "1000k", "100000k", "1000000k"});
        cmbTrigDelay.getItems().addAll("AUTO", "0");
        cmbSpeed.getItems().addAll(new Object[]{"FAST", "MED", "SLOW1", "SLOW2"});
        cmbMeasMode.getItems().addAll("FAST", "SLOW");
        cmbDisp.getItems().addAll("ON", "OFF");
        cmbFunction.setItems(FXCollections.observableArrayList(FunctionUtils.getFunctions()));

        btnPin.setVisible(false);

        ContextMenu measDispContextMenu = initContextMenu(root);
        root.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getButton() == MouseButton.SECONDARY) {
                measDispContextMenu.show(root, e.getScreenX(), e.getScreenY());
            }
        });
    }

    private ContextMenu initContextMenu(AnchorPane anchorPane) {
        ContextMenu contextMenu = new ContextMenu();

        MenuItem cmItem = new MenuItem("Export to .PNG");
        cmItem.setOnAction(e -> saveToPNG());

        contextMenu.getItems().addAll(cmItem);

        return contextMenu;
    }

    /**
     * opens the measdisp view in a new window
     *
     * @param measDispView the measdisp view
     * @param tglSwMeasDisp is deselected when the window is closed
     * @return stage of the measDispView
     */
    public Stage openInWindow(MeasDispView measDispView, ToggleSwitch tglSwMeasDisp) {
        Stage stageMeasDisp = new Stage();

        // The scene is built once and reused, so the view's root is attached to only one scene
        // across reopenings.
        if (sceneMeasDisp == null)
            sceneMeasDisp = new Scene(measDispView.getView(), 857, 489);

        setStageAndButtonFunctions(stageMeasDisp);

        // wasClosed starts true and is set again by setWasClosed, so parameters are fetched from
        // the device on the first opening and after each close.
        if (wasClosed)
            initGetParamtersDialog();

        stageMeasDisp.setTitle("Measurement Display");
        stageMeasDisp.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/icon.png")));
        stageMeasDisp.setScene(sceneMeasDisp);
        stageMeasDisp.setOnCloseRequest(e -> tglSwMeasDisp.setSelected(false));
        stageMeasDisp.show();

        // open in the bottom right corner of the visual screen bounds
        Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();                
        // Position is set after show() because the stage's width and height are only known once it
        // is shown.
        stageMeasDisp.setX(primScreenBounds.getWidth() - stageMeasDisp.getWidth());
        stageMeasDisp.setY(primScreenBounds.getHeight() - stageMeasDisp.getHeight());

        wasClosed = false;        

        if (!spHandler.serialPortOpen){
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
     * change the measuring fn and post a MeasurementFunctionChangedEvent
     */
    @FXML
    public void handleFunctionChange() {
        // set selected measdisp fn
        spHandler.sendSerialPort("FUNC:IMP " + FunctionUtils.getFunctionCommandString(cmbFunction.getValue()));
        // post measFnChanged event
        Platform.runLater(() -> eventBus.post(new MeasurementFunctionChangedEvent()));
        // set units + labels
        setMeasDispFunctionAndUnits(FunctionUtils.getFunctionCommandString(cmbFunction.getValue()));
        
        // for absolute values: change the unit of the control pane labels
        if (absoluteVal && controlPaneLabeles.length > 1)
            Arrays.stream(controlPaneLabeles).forEach(lbl -> lbl.setText(FunctionUtils.getUnits(functionStr)[parameterSwitched ? 1 : 0]));
    }

    // ------------------------------------------
    // on change methods
    // ------------------------------------------
    @FXML
    public void handleRangeChange() {
        if (cmbRange.getValue().toString().equals("AUTO"))
            spHandler.sendSerialPort("FUNC:IMP:RES:RANG:AUTO ON");
        else
            spHandler.sendSerialPort("FUNC:IMP:RES:RANG " + cmbRange.getValue().toString());
    }

    @FXML
    public void handleTrigDelay() {
        if (cmbTrigDelay.getValue().toString().equals("AUTO"))
            spHandler.sendSerialPort("TRIG:DEL:AUTO ON");
        else
            spHandler.sendSerialPort("TRIG:DEL " + cmbTrigDelay.getValue().toString());
    }

    @FXML
    public void handleSpeedChange() {
        spHandler.sendSerialPort("APER " + cmbSpeed.getValue().toString());
        // Marks that the wait time depends on a setting that has just changed.
        waitMultiplicatorChanged = true;
    }

    @FXML
    public void handleDisp() {
        spHandler.sendSerialPort("DISP:STAT " + cmbDisp.getValue().toString());
        waitMultiplicatorChanged = true;
    }

    @FXML
    public void handleMeasMode() {
        spHandler.sendSerialPort("FUNC:MEASMODE " + cmbMeasMode.getValue().toString());
        waitMultiplicatorChanged = true;
    }

    // ------------------------------------------
    // routines
    // ------------------------------------------

    /**
     * fetches the device parameters and fills the comboboxes with them
     */
    public void initGetParamtersDialog() {
        // The presenter is read on every call, because the else branch below also needs it when no
        // port is open.
        milliohmPresenter = (MilliohmPresenter) milliohmView.getPresenter();

        if (spHandler.serialPortOpen) {
            milliohmPresenter.removeFromStackPaneGraphics();

            // gets the current parameters from the device
            getParamtersDialog = new Dialog<>();
            // Needs the view to be in a window already; receiveConnectedToSerialPortEvent checks
            // for a scene before calling this.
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

            // update progress in label
            Task getParamters = getParameters();
            getParamters.messageProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    lblMessage.setText(newValue);
                }
            });
            //update prgress in progressbar
            progressBar.progressProperty().bind(getParamters.progressProperty());

            // A daemon thread, so a query still waiting for a reply does not keep the application
            // from exiting.
            Thread threadGetParameters = new Thread(getParamters);
            threadGetParameters.setDaemon(true);
            threadGetParameters.start();

            // close dialog when thread is finished
            getParamters.setOnSucceeded(event -> getParamtersDialog.close());

            // hidden close button, the dialog is closed when the task succeeds
            getParamtersDialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
            // Dialog.close() has no effect on a dialog without a close or cancel button, so one is
            // added and then hidden. Binding managed to visible keeps the hidden button from
            // taking layout space.
            Node closeButton = getParamtersDialog.getDialogPane().lookupButton(ButtonType.CLOSE);
            closeButton.managedProperty().bind(closeButton.visibleProperty());
            closeButton.setVisible(false);

            // Blocks until the task succeeds and closes the dialog. The values list then holds all
            // seven replies in query order, unless the device left one unanswered.
            getParamtersDialog.showAndWait();
            if (!Boolean.TRUE.equals(getParamters.getValue())) return;

            // set parameters in the comboboxes
            cmbSpeed.setValue(spHandler.getValues().get(0).split(",")[0]);
            cmbFunction.setValue(FunctionUtils.getFunctionDispString(spHandler.getValues().get(1)));
            setMeasDispFunctionAndUnits(spHandler.getValues().get(1));
            cmbMeasMode.setValue(spHandler.getValues().get(2).split(",")[0]);

            // Index 3 is the range-auto reply and index 4 is the range reply (or "100" from the
            // timeout).
            if (spHandler.getValues().get(3).equals("1"))
                cmbRange.setValue("AUTO");
            else
                cmbRange.setValue(spHandler.getValues().get(4));

            // Index 5 is the reply to TRIG:DEL:AUTO?.
            if (spHandler.getValues().get(5).equals("1"))
                cmbTrigDelay.setValue("AUTO");
            else
                cmbTrigDelay.setValue(spHandler.getValues().get(5));

            cmbDisp.setValue(spHandler.getValues().get(6).split(",")[0]);

            // reset values
            spHandler.resetValues();
            while (spHandler.getValues().size() != 0) spHandler.resetValues();

            fetchValues();
        } else if (milliohmPresenter.isMeasurementDisplay()) {
            Text message = new Text("Please connect to the device!");
            message.setFont(new Font(32));
            VBox container = new VBox(message);
            container.setAlignment(Pos.CENTER);
            container.setMaxHeight(150);
            container.setStyle("-fx-background-color: white; -fx-border-style: solid;");
            container.setPadding(new Insets(10, 50, 10, 50));

            milliohmPresenter.addToStackPaneGraphics(container);
        }
    }

    /**
     * @return task that gets the configuration parameters from the device
     */
    public Task getParameters() {
        Task task = new Task<Boolean>() {
            @Override
            protected Boolean call() {
                try {
                    // Also clears the values list, so the replies below start at index 0.
                    getWaitMultiplicator();
                    spHandler.resetValues();
                    spHandler.sendSerialPort("TRIG:SOUR BUS");

                    // wait until trigger is changed
                    Thread.sleep(50 * waitMultiplicator);

                    updateMessage("Get Speed");
                    updateProgress(1, 4);
                    spHandler.sendSerialPort("APER?");
                    if (!waitForReply(0)) return false;

                    updateMessage("Get Function");
                    updateProgress(2, 4);
                    spHandler.sendSerialPort("FUNC:IMP?");
                    if (!waitForReply(1)) return false;

                    updateMessage("Get Meas Mode");
                    updateProgress(3, 4);
                    spHandler.sendSerialPort("FUNC:MEASMODE?");
                    if (!waitForReply(2)) return false;

                    updateMessage("Get Range");
                    updateProgress(4, 4);
                    spHandler.sendSerialPort("FUNC:IMP:RES:RANG:AUTO?");
                    if (!waitForReply(3)) return false;

                    // fall back to "100" if the range query gets no response in time
                    int timeout = 200;
                    spHandler.sendSerialPort("FUNC:IMP:RES:RANG?");
                    // 200 passes of at least 1 ms each. If nothing arrives, "100" is added so that
                    // index 4 exists and the later size checks still line up.
                    while (spHandler.getValues().size() == 4) {
                        if (timeout == 0) {
                            spHandler.getValues().add("100");
                            break;
                        }
                        Thread.sleep(1);
                        timeout--;
                    }

                    spHandler.sendSerialPort("TRIG:DEL:AUTO?");
                    if (!waitForReply(5)) return false;

                    spHandler.sendSerialPort("DISP:STAT?");
                    if (!waitForReply(6)) return false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        };

        return task;
    }

    /**
     * Waits for the reply list to grow past size, at most 2000 passes of at least 1 ms each.
     *
     * @return false if no reply came in that time
     */
    private boolean waitForReply(int size) throws InterruptedException {
        for (int i = 0; spHandler.getValues().size() == size; i++) {
            if (i >= 2000) return false;
            Thread.sleep(1);
        }
        return true;
    }

    /**
     * loop for fetching the measurement values
     * @return the fetch task
     */
    public Task autoFetchMeasValues() {
        Task task = new Task<Boolean>() {
            @Override
            protected Boolean call() {
                try {
                    // autofetch is cleared by stopFetchValues. Any exception also ends the loop,
                    // without a message.
                    while (autofetch) {
                        fetchValues();

                        Thread.sleep(1);
                    }
                } catch (Exception ex) {
                }

                return true;
            }
        };

        return task;
    }

    /**
     * fetch values and fill the labes
     */
    public void fetchValues() {
        try {
            // Waits at most 2000 passes of at least 1 ms each for a reply. The labels are then
            // updated on the FX thread either way; an empty list is ignored there.
            spHandler.sendSerialPort("*TRG");
            
            waitForReply(0);

            if (Platform.isFxApplicationThread()) {
                readAndSetMeasDispValues(true);
            } else {
                CountDownLatch shown = new CountDownLatch(1);
                Platform.runLater(() -> {
                    try {
                        readAndSetMeasDispValues(true);
                    } finally {
                        shown.countDown();
                    }
                });
                shown.await();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * fill the measdisp labels with the received values
     *
     * @param resetOn, reset the received values afterwards
     */
    public void readAndSetMeasDispValues(boolean resetOn) {
        try {            
            // nothing to show if no value was received or the response starts with 1:
            if (spHandler.getValues().size() == 0)
                return;
            if (spHandler.getValues().get(0).startsWith("1:"))
                return;                       

            // Functions with a single value use the first field of the first reply. All others use
            // fields 0 and 1 of the last reply.
            if (functionStr.equals("R") || functionStr.equals("T") || functionStr.equals("LPR")){
                String[] tempValues = spHandler.getValues().get(0).split(",");
                String[] value1AndUnit1 = UnitCalc.calcVal(tempValues[0], true, FunctionUtils.getUnits(functionStr)[0]);                

                lblMeasValue1.setText(value1AndUnit1[0]);                
                lblMeasValue1Unit.setText(value1AndUnit1[1]);
                lblMeasValue2.setText("");
                lblMeasValue2Unit.setText("");
            } else{                           
                String[] tempValues = spHandler.getValues().get(spHandler.getValues().size() - 1).split(",");
                
                String[] value1AndUnit1 = UnitCalc.calcVal(tempValues[0], true, FunctionUtils.getUnits(functionStr)[0]);
                String[] value2AndUnit2 = UnitCalc.calcVal(tempValues[1], true, FunctionUtils.getUnits(functionStr)[1]);
                
                lblMeasValue1.setText(value1AndUnit1[0]);                                
                lblMeasValue2.setText(value2AndUnit2[0]);
                
                lblMeasValue1Unit.setText(value1AndUnit1[1]);                
                lblMeasValue2Unit.setText(value2AndUnit2[1]);
            }

            // Not reached if parsing throws, for example when the reply has fewer fields than
            // expected. In that case the reply stays in the list.
            if (resetOn) spHandler.resetValues();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * set the function names and units of label 1+2
     *
     * @param functionStr, function name
     */
    public void setMeasDispFunctionAndUnits(String functionStr) {
        this.functionStr = functionStr;

        // dcr has only one value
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
     * get the waiting time for the thread: "fetch"
     */
    public synchronized void getWaitMultiplicator() {
        // Resets to 1 for FAST, and for any reply that is neither MED nor SLOW.
        waitMultiplicator = 1;

        try {
            spHandler.sendSerialPort("APER?");
            if (!waitForReply(0)) return;

            if (spHandler.getValues().get(0).split(",")[0].equals("MED"))
                waitMultiplicator = 2;
            else if (spHandler.getValues().get(0).split(",")[0].startsWith("SLOW"))
                waitMultiplicator = 3;

            // Example: SLOW gives 3, so this waits 600 ms before the APER? reply is cleared.
            Thread.sleep(200 * waitMultiplicator);

            spHandler.resetValues();
            // Cleared here and set again by the speed, display and meas mode handlers.
            waitMultiplicatorChanged = false;
        } catch (Exception ex) {
        }
    }

    /**
     * start autofetch
     */
    public void startFetchValues() {
        // Clears stale replies and switches the device to bus triggering, so each *TRG sent by
        // fetchValues produces one reply.
        getFunction();
        
        spHandler.resetValues();
        // set trigger to BUS
        spHandler.sendSerialPort("TRIG:SOUR BUS");

        autofetch = true;
        
        Task fetchMeasValues = autoFetchMeasValues();
        Thread fetchThread = new Thread(fetchMeasValues);
        fetchThread.setDaemon(true);
        fetchThread.start();
    }

    /**
     * signal to stop autofetch
     */
    public void stopFetchValues() {
        autofetch = false;

        // The trigger source is sent before the list is cleared, so a reply to a trigger that is
        // still in flight may arrive after the reset.
        spHandler.sendSerialPort("TRIG:SOUR BUS");
        spHandler.resetValues();
    }

    /**
     * the labeles in control pane for showing units, eg ESR
     *
     * @param lbl1,        labeles
     * @param lbl2
     * @param absoluteVal, are their absolute values eg. for nv-meter (faraday)
     */
    public void setControlPaneLabeles(Label lbl1, Label lbl2, boolean absoluteVal, boolean parameterSwitched) {
        // absoluteVal only becomes true here, together with both labels, so handleFunctionChange
        // does not reach null labels.
        controlPaneLabeles[0] = lbl1;
        controlPaneLabeles[1] = lbl2;

        this.parameterSwitched = parameterSwitched;
        this.absoluteVal = absoluteVal;
    }

    /**
     * Each call replaces the listener on btnPin with one for the given stage. Resetting the selection leaves a newly opened
     * stage unpinned.
     */
    public void setStageAndButtonFunctions(Stage stage) {
        // has only to be invisible for the firsttime
        btnPin.setVisible(true);

        // listener for pinning the stage on top
        if (pinListener != null)
            btnPin.selectedProperty().removeListener(pinListener);
        pinListener = (observable, oldValue, newValue) -> stage.setAlwaysOnTop(newValue);
        btnPin.selectedProperty().addListener(pinListener);
        btnPin.setSelected(false);
    }

    /**
     * getters
     */
    public String getFunction() {
        return cmbFunction.getValue();
    }

    public String getRange() {
        // Throws if no range is selected.
        return cmbRange.getValue().toString();
    }


    private void saveToPNG() {
        // The snapshot is taken before the file chooser opens, so it shows the display as it was
        // when the menu item was clicked.
        WritableImage image = root.snapshot(new SnapshotParameters(), null);

        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("PNG (*.png)", "*.png");

        fileChooser.getExtensionFilters().add(extFilter);

        fileChooser.setTitle("Save Measurement Display");
        fileChooser.setInitialFileName("measurement_display");

        File file = fileChooser.showSaveDialog(new Stage());

        try {
            // file is null when the save dialog is cancelled.
            if (file != null)
                ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
        } catch (IOException e) {
            e.printStackTrace();
            new Alert(Alert.AlertType.ERROR, "The image could not be saved: " + e.getMessage()).showAndWait();
        }
    }

    @Subscribe
    private void receiveConnectedToSerialPortEvent(ConnectedToSerialPortEvent event) {
        //if the measdisp was at least open once
        // (open the measdisp and close it to show the message "connect to device")
        System.out.println("receiveConnectedToSerialPortEvent");

        // root has a scene only once the display has been opened at least once.
        if (root.getScene() != null) initGetParamtersDialog();
    }

    @Subscribe
    private void receiveNotConnectedToSerialPortEvent(NotConnectedToSerialPortEvent event) {
        System.out.println("receiveNotConnectedToSerialPortEvent");
        // Stops the fetch loop when the connection is lost.
        stopFetchValues();
    }

    @Subscribe
    private void deviceChanged(SetFirmwareEvent event){
        // The available functions depend on the firmware, so the list is rebuilt.
        cmbFunction.setItems(FXCollections.observableArrayList(FunctionUtils.getFunctions()));
    }
}
