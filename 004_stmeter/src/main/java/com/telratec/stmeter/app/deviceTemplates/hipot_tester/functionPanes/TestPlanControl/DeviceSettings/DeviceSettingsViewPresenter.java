/*
 * Shows a window of instrument system settings and keeps it in step with the device over a serial
 * link. It reads all fifteen settings when the window opens and writes them back when Set is
 * pressed. Reading runs a background task that, for each setting, clears the shared reply list,
 * sends a query, polls for up to about three seconds for a reply and copies it into the matching
 * control on the FX application thread before moving on. Writing runs a second task that builds
 * one set command per control and pauses 200 ms after each instead of waiting for replies, then
 * the window is hidden. Each task runs behind a modal progress dialog bound to its message and
 * progress, which closes once the task succeeds.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.DeviceSettings;

import com.google.common.eventbus.EventBus;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanControlViewPresenter;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import javax.inject.Inject;

import org.codehaus.plexus.util.StringUtils;

public class DeviceSettingsViewPresenter implements Initializable {
    @FXML
    Button btnSet;

    @FXML
    CheckBox chbAutoRange;

    @FXML
    Spinner spGRCont;

    @FXML
    CheckBox chbGFI;

    @FXML
    ChoiceBox cmbAfterFail;

    @FXML
    Spinner<Double> spStartDelay;

    @FXML
    CheckBox chbRampJudge;

    @FXML
    CheckBox chbOffset;

    @FXML
    CheckBox chbDC50;

    @FXML
    ChoiceBox cmbDispMode;

    @FXML
    Spinner<Double> spStartDelay2;

    @FXML
    Spinner spPreJudge;

    @FXML
    CheckBox chbTurnMode;

    @FXML
    ChoiceBox cmbArcMode;

    @FXML
    CheckBox chbNoJudge;

    @FXML
    CheckBox chbCHCheck;

    @FXML
    ChoiceBox cmbFetch;

    /**
     * Holds the GR CONT choice among rdBtnOFF, rdBtnKEY and rdBtnVal. Its selection decides both
     * which command setParameters sends and whether spGRCont is editable.
     */
    @FXML
    ToggleGroup tglGrpGRCont;

    @FXML
    CheckBox chbProtAutoRange;

    @FXML
    CheckBox chbProtGRCont;

    @FXML
    CheckBox chbProtGFI;

    @FXML
    CheckBox chbProtAfterFail;

    @FXML
    CheckBox chbProtStartDelay;

    @FXML
    CheckBox chbProtRampJudge;

    @FXML
    CheckBox chbProtOffset;

    @FXML
    CheckBox chbProtDC50;

    @FXML
    CheckBox chbProtDispMode;

    @FXML
    CheckBox chbProtStartDelay2;

    @FXML
    CheckBox chbProtPreJudge;

    @FXML
    CheckBox chbProtTurnMode;

    @FXML
    CheckBox chbProtArcMode;

    @FXML
    CheckBox chbProtNoJudge;

    @FXML
    CheckBox chbProtCHCheck;

    @FXML
    CheckBox chbProtFetch;

    @FXML
    RadioButton rdBtnOFF;

    @FXML
    RadioButton rdBtnKEY;

    @FXML
    RadioButton rdBtnVal;

    /**
     * Its getView() gives the root node of the scene that openInWindow builds once.
     */
    @Inject
    DeviceSettingsView deviceSettingsView;

    @Inject
    EventBus eventBus;

    /**
     * Used here only to reach its presenter in initialize.
     */
    @Inject
    TestPlanControlView testPlanControlView;

    TestPlanControlViewPresenter testPlanControlViewPresenter;

    /**
     * Created on the first openInWindow call and reused by every later Stage, so control state
     * carries over between openings.
     */
    private Scene scene;
    /**
     * Held in a field so the task's success handler can close the dialog of the current fetch;
     * each call replaces it with a new dialog.
     */
    private Dialog getParamtersDialog;
    /**
     * Same role as getParamtersDialog, for the write task started by Set.
     */
    private Dialog setParamtersDialog;

    /**
     * One shared handler obtained when the presenter is created. Its reply list, read through
     * getValues(), is what getParameters and waitUntilReceived inspect, and both tasks clear it.
     */
    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);

    /**
     * Wires the controls once after injection: it fills the choice lists, gives the spinners their
     * ranges, links the GR CONT toggle to its spinner and makes Set write to the device.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The cast assumes the view's presenter is a TestPlanControlViewPresenter; any other type
        // throws ClassCastException here.
        testPlanControlViewPresenter = (TestPlanControlViewPresenter) testPlanControlView.getPresenter();

        // Registers this presenter with the shared event bus so any subscriber methods it declares
        // receive posted events.
        eventBus.register(this);

        // Item order matters because getParameters treats a numeric AFTER FAIL reply as an index
        // into this list, so "0" selects STOP and "3" selects NEXT.
        cmbAfterFail.getItems().addAll("STOP", "CONT", "REST", "NEXT");
        // Only the value choice makes the spinner editable. Switching to OFF or KEY disables it
        // again, and so does a null new toggle when nothing is selected.
        tglGrpGRCont.selectedToggleProperty().addListener((ObservableValue<? extends Toggle> ov, Toggle oldToggle, Toggle newToggle) -> {
            if (newToggle == rdBtnVal)
            {
                spGRCont.setDisable(false);
            }
            else
            {
                spGRCont.setDisable(true);
            }
        });

        // Both start delays run from 0.0 to 99.9 in steps of 0.1, starting at 0.0; pre-judge below
        // is a whole number from 0 to 20.
        spStartDelay.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 99.9, 0.0, 0.1));
        spStartDelay2.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 99.9, 0.0, 0.1));
        spPreJudge.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 20, 0, 1));

        cmbDispMode.getItems().addAll("P/F", "DATA");
        cmbArcMode.getItems().addAll("DATA", "LEVEL");

        // setDeviceParamters blocks in showAndWait until its progress dialog closes, so the window
        // is hidden only after that dialog has gone.
        btnSet.setOnAction((ActionEvent event) -> {
            setDeviceParamters();
            scene.getWindow().hide();
        });

        // The GR CONT value has a lower bound of 0.2, starts at 0.2, steps by 0.1 and has no
        // practical upper bound.
        spGRCont.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0.2, Double.MAX_VALUE, 0.2, 0.1));
    }

    /**
     * Builds a new Stage each call around the shared scene, shows it and then reads the device
     * settings into the controls. Because the fetch dialog uses showAndWait, the stage is returned
     * only after that dialog closes.
     */
    public Stage openInWindow() {
        Stage stageMeasDisp = new Stage();
        // A node can be the root of only one scene, so later calls reuse the scene made here
        // rather than wrapping the view's root again.
        if (scene == null)
        {
            scene = new Scene(deviceSettingsView.getView(), 652, 510);
        }
        stageMeasDisp.setTitle("Device Settings");
        stageMeasDisp.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/icon.png")));
        stageMeasDisp.setScene(scene);
        // The empty handler leaves closing to the default behaviour, which hides the stage because
        // the request is not consumed.
        stageMeasDisp.setOnCloseRequest((WindowEvent event) -> {
        });
        stageMeasDisp.show();

        // The scene is already on the stage, so btnSet's window is this stage, and it owns the
        // progress dialog; the fetch then fills the controls of this same scene.
        getDeviceParamters(btnSet.getScene().getWindow());
        return stageMeasDisp;
    }

    /**
     * Runs the read task on a daemon thread behind a modal dialog owned by the given window. The
     * dialog shows the task's current step text and its share of the fifteen steps, and the caller
     * is blocked until it closes.
     */
    public void getDeviceParamters(Window owner) {
        getParamtersDialog = new Dialog();
        getParamtersDialog.initOwner(owner);
        getParamtersDialog.setTitle("Progress");
        getParamtersDialog.setHeaderText("Fetching device parameters");
        getParamtersDialog.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/port.png"))));

        VBox content = new VBox();
        content.setSpacing(10);
        Label lblMessage = new Label();
        ProgressBar progressBar = new ProgressBar(0.0);
        progressBar.setPrefWidth(500);
        content.getChildren().addAll(
                lblMessage,
                progressBar
        );

        getParamtersDialog.getDialogPane().setContent(content);
        // A fresh task is made for every fetch, because a Task can be run only once.
        Task getParamters = getParameters();
        getParamters.messageProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                lblMessage.setText(newValue);
            }
        });
        // Binding lets the background task drive the bar; Task publishes progress and message on
        // the FX thread, so no extra hand-off is needed.
        progressBar.progressProperty().bind(getParamters.progressProperty());
        Thread threadGetParameters = new Thread(getParamters);
        // As a daemon thread, a fetch still waiting for replies does not keep the JVM running
        // after the application exits.
        threadGetParameters.setDaemon(true);
        threadGetParameters.start();

        // The handler is registered after the thread starts but is still in time when this runs on
        // the FX thread, because the task's state change is queued to that thread and handled only
        // once showAndWait starts its nested event loop. A task that returns false still ends in
        // the succeeded state, so a query with no reply closes the dialog too.
        getParamters.setOnSucceeded((Event event) -> {
            getParamtersDialog.close();
        });
        // A dialog's close() takes effect only when it has a close-type button, so one is added
        // and then hidden. Binding managed to visible keeps the hidden button from taking up
        // layout space.
        getParamtersDialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        Node closeButton = getParamtersDialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        closeButton.managedProperty().bind(closeButton.visibleProperty());
        closeButton.setVisible(false);
        // Waits in a nested event loop, so FX events, including the task's success handler, keep
        // running while the caller is held here.
        getParamtersDialog.showAndWait();
    }

    /**
     * Creates the read task, a chain of fifteen query steps in fixed order. Each step clears the
     * reply list, sends a query, waits with waitUntilReceived and, on a reply, copies the first
     * reply value into its control before the next step. The first step with no reply ends the
     * task with false and leaves the later controls unchanged; a full pass returns true.
     */
    public Task getParameters() {
        return new Task() {
            @Override
            protected Object call() {
                // Drops any reply left from earlier traffic, so the first wait looks only at what
                // arrives after this query.
                spHandler.resetValues();
                updateMessage("Get AUTO RANGE");
                // Progress counts steps out of 15, so after this line the bar stands at 1/15,
                // about 7 percent.
                updateProgress(1, 15L);
                spHandler.sendSerialPort(":SYST:WRAN?");
                if (waitUntilReceived())
                {
                    // Either "1" or "ON" counts as enabled. The checkbox is ticked or cleared to
                    // match the reply.
                    runAndWait(() -> {
                        chbAutoRange.setSelected(spHandler.getValues().get(0).equals("1") || spHandler.getValues().get(0).equals("ON"));
                    });
                    // Clearing after the UI update matters: the lambda reads getValues().get(0)
                    // only when it runs on the FX thread, and runAndWait ensures that has happened
                    // before the list is emptied.
                    spHandler.resetValues();

                    updateMessage("Get RAMP JUDGEMENT");
                    updateProgress(2, 15L);
                    spHandler.sendSerialPort(":SYST:RJUD?");
                    if (waitUntilReceived())
                    {
                        runAndWait(() -> {
                            chbRampJudge.setSelected(spHandler.getValues().get(0).equals("1") || spHandler.getValues().get(0).equals("ON"));
                        });
                        spHandler.resetValues();

                        updateMessage("Get GR CONT");
                        updateProgress(3, 15L);
                        spHandler.sendSerialPort(":SYST:GCON?");
                        if (waitUntilReceived())
                        {
                            // The reply picks the GR CONT mode. OFF and KEY select their radio
                            // buttons, and any other text is taken as a value, e.g. "0.5" selects
                            // rdBtnVal and puts 0.5 in the spinner editor.
                            if (spHandler.getValues().get(0).equals("OFF"))
                            {
                                runAndWait(() -> {
                                    rdBtnOFF.setSelected(true);
                                });
                            }
                            else if (spHandler.getValues().get(0).equals("KEY"))
                            {
                                runAndWait(() -> {
                                    rdBtnKEY.setSelected(true);
                                });
                            }
                            else
                            {
                                runAndWait(() -> {
                                    // Selecting rdBtnVal changes the group's selected toggle, so
                                    // the listener from initialize enables spGRCont.
                                    rdBtnVal.setSelected(true);
                                    // Only the editor text is set, which is also what
                                    // setParameters later reads back and sends.
                                    spGRCont.getEditor().setText(spHandler.getValues().get(0));
                                });
                            }
                            spHandler.resetValues();

                            updateMessage("Get GFI");
                            updateProgress(4, 15L);
                            spHandler.sendSerialPort(":SYST:GFI?");
                            if (waitUntilReceived())
                            {
                                runAndWait(() -> {
                                    chbGFI.setSelected(spHandler.getValues().get(0).equals("1") || spHandler.getValues().get(0).equals("ON"));
                                });
                                spHandler.resetValues();

                                updateMessage("Get AFTER FAIL");
                                updateProgress(5, 15L);
                                spHandler.sendSerialPort(":SYST:FAIL?");
                                if (waitUntilReceived())
                                {
                                    try {
                                        runAndWait(() -> {
                                            // A numeric reply is read as an index into the list
                                            // filled in initialize, e.g. "1" selects CONT; other
                                            // text such as "REST" is set as the value directly.
                                            if (StringUtils.isNumeric(spHandler.getValues().get(0)))
                                            {
                                                cmbAfterFail.getSelectionModel().select(Integer.parseInt(spHandler.getValues().get(0)));
                                            }
                                            else {
                                                cmbAfterFail.setValue(spHandler.getValues().get(0));
                                            }
                                        });
                                    } catch (NumberFormatException ex) {
                                        ex.printStackTrace();
                                    }
                                    spHandler.resetValues();

                                    updateMessage("Get DC50 AGC");
                                    updateProgress(6, 15L);
                                    spHandler.sendSerialPort(":SYST:DAGC?");
                                    if (waitUntilReceived())
                                    {
                                        runAndWait(() -> {
                                            chbDC50.setSelected(spHandler.getValues().get(0).equals("1") || spHandler.getValues().get(0).equals("ON"));
                                        });
                                        spHandler.resetValues();

                                        updateMessage("Get STRT DLY1");
                                        updateProgress(7, 15L);
                                        spHandler.sendSerialPort(":SYST:SDLY1?");
                                        if (waitUntilReceived())
                                        {
                                            runAndWait(() -> {
                                                // A reply of OFF is shown as 0, so the editor holds
                                                // a number that getStartDelay can parse.
                                                spStartDelay.getEditor().setText(spHandler.getValues().get(0));
                                                if (spStartDelay.getEditor().getText().equals("OFF"))
                                                {
                                                    spStartDelay.getEditor().setText("0");
                                                }
                                            });
                                            spHandler.resetValues();

                                            updateMessage("Get OFFSET");
                                            updateProgress(8, 15L);
                                            spHandler.sendSerialPort(":SYST:OFFSET?");
                                            if (waitUntilReceived())
                                            {
                                                runAndWait(() -> {
                                                    chbOffset.setSelected(spHandler.getValues().get(0).equals("1") || spHandler.getValues().get(0).equals("ON"));
                                                });
                                                spHandler.resetValues();

                                                updateMessage("Get DISP MODE");
                                                updateProgress(9, 15L);
                                                spHandler.sendSerialPort(":SYST:DMODE?");
                                                if (waitUntilReceived())
                                                {
                                                    runAndWait(() -> {
                                                        // The reply is set as received, so it matches one of
                                                        // the items only when it reads exactly P/F or DATA.
                                                        cmbDispMode.setValue(spHandler.getValues().get(0));
                                                    });
                                                    spHandler.resetValues();

                                                    updateMessage("Get SDLY2");
                                                    updateProgress(10, 15L);
                                                    spHandler.sendSerialPort(":SYST:SDLY2?");
                                                    if (waitUntilReceived())
                                                    {
                                                        runAndWait(() -> {
                                                            spStartDelay2.getEditor().setText(spHandler.getValues().get(0));
                                                            if (spStartDelay2.getEditor().getText().equals("OFF"))
                                                            {
                                                                spStartDelay2.getEditor().setText("0");
                                                            }
                                                        });
                                                        spHandler.resetValues();

                                                        updateMessage("Get PJDG");
                                                        updateProgress(11, 15L);
                                                        spHandler.sendSerialPort(":SYST:PJDG?");
                                                        if (waitUntilReceived())
                                                        {
                                                            // A non-numeric reply is skipped and the editor
                                                            // keeps its previous text; the step still counts as
                                                            // received and the chain goes on.
                                                            if (StringUtils.isNumeric(spHandler.getValues().get(0)))
                                                            {
                                                                runAndWait(() -> {
                                                                    spPreJudge.getEditor().setText(spHandler.getValues().get(0));
                                                                });
                                                            }
                                                            spHandler.resetValues();

                                                            updateMessage("Get TURN");
                                                            updateProgress(12, 15L);
                                                            spHandler.sendSerialPort(":SYST:TURN?");
                                                            if (waitUntilReceived())
                                                            {
                                                                runAndWait(() -> {
                                                                    chbTurnMode.setSelected(spHandler.getValues().get(0).equals("1") || spHandler.getValues().get(0).equals("ON"));
                                                                });
                                                                spHandler.resetValues();

                                                                updateMessage("Get ARC MODE");
                                                                updateProgress(13, 15L);
                                                                spHandler.sendSerialPort(":SYST:ARC?");
                                                                if (waitUntilReceived())
                                                                {
                                                                    runAndWait(() -> {
                                                                        // As with DISP MODE, the reply matches an item only
                                                                        // when it reads exactly DATA or LEVEL.
                                                                        cmbArcMode.setValue(spHandler.getValues().get(0));
                                                                    });
                                                                    spHandler.resetValues();

                                                                    updateMessage("Get NO JDG");
                                                                    updateProgress(14, 15L);
                                                                    spHandler.sendSerialPort(":SYST:NJDG?");
                                                                    if (waitUntilReceived())
                                                                    {
                                                                        runAndWait(() -> {
                                                                            chbNoJudge.setSelected(spHandler.getValues().get(0).equals("1") || spHandler.getValues().get(0).equals("ON"));
                                                                        });
                                                                        spHandler.resetValues();

                                                                        updateMessage("Get CHANNEL CHECK");
                                                                        updateProgress(15, 15L);
                                                                        spHandler.sendSerialPort(":SYST:CCHK?");
                                                                        if (waitUntilReceived())
                                                                        {
                                                                            runAndWait(() -> {
                                                                                chbCHCheck.setSelected(spHandler.getValues().get(0).equals("1") || spHandler.getValues().get(0).equals("ON"));
                                                                            });
                                                                            spHandler.resetValues();

                                                                            // Reached only when all fifteen replies arrived; the
                                                                            // value is the task's result and does not decide
                                                                            // whether the dialog closes.
                                                                            return true;
                                                                        }
                                                                        else {
                                                                            // Each else branch from here outward returns false
                                                                            // for its own query, so the nested chain stops at
                                                                            // the first query with no reply.
                                                                            return false;
                                                                        }
                                                                    }
                                                                    else {
                                                                        return false;
                                                                    }
                                                                }
                                                                else {
                                                                    return false;
                                                                }
                                                            }
                                                            else {
                                                                return false;
                                                            }
                                                        }
                                                        else {
                                                            return false;
                                                        }
                                                    }
                                                    else {
                                                        return false;
                                                    }
                                                }
                                                else {
                                                    return false;
                                                }
                                            }
                                            else {
                                                return false;
                                            }
                                        }
                                        else {
                                            return false;
                                        }
                                    }
                                    else {
                                        return false;
                                    }
                                }
                                else {
                                    return false;
                                }
                            }
                            else {
                                return false;
                            }
                        }
                        else {
                            return false;
                        }
                    }
                    else {
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
        };
    }

    /**
     * Runs the write task behind the same kind of modal progress dialog as getDeviceParamters,
     * owned by the settings window, and blocks until that dialog closes.
     */
    public void setDeviceParamters() {
        setParamtersDialog = new Dialog();
        setParamtersDialog.initOwner(btnSet.getScene().getWindow());
        setParamtersDialog.setTitle("Progress");
        setParamtersDialog.setHeaderText("Setting device parameters");
        setParamtersDialog.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/port.png"))));

        VBox content = new VBox();
        content.setSpacing(10);
        Label lblMessage = new Label();
        ProgressBar progressBar = new ProgressBar(0.0);
        progressBar.setPrefWidth(500);
        content.getChildren().addAll(
                lblMessage,
                progressBar
        );

        setParamtersDialog.getDialogPane().setContent(content);
        Task setParamters = setParameters();
        setParamters.messageProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                lblMessage.setText(newValue);
            }
        });
        progressBar.progressProperty().bind(setParamters.progressProperty());
        Thread threadSetParameters = new Thread(setParamters);
        threadSetParameters.setDaemon(true);
        threadSetParameters.start();

        // As in getDeviceParamters, the handler is set in time, because the success is handled on
        // the FX thread only after showAndWait begins.
        setParamters.setOnSucceeded((Event event) -> {
            setParamtersDialog.close();
        });
        setParamtersDialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        Node closeButton = setParamtersDialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        closeButton.managedProperty().bind(closeButton.visibleProperty());
        closeButton.setVisible(false);
        // Blocks the Set handler here, which is why the window hide after this call waits for the
        // dialog.
        setParamtersDialog.showAndWait();
    }

    /**
     * Creates the write task, which runs fifteen steps in the same order as the reads, most
     * sending one set command built from a control's state. No replies are awaited. Each step ends
     * with a 200 ms pause, so a full run takes at least about three seconds, and an interruption
     * during a pause ends the task with an exception.
     */
    public Task setParameters() {
        return new Task() {
            @Override
            protected Object call() throws Exception {
                spHandler.resetValues();
                updateMessage("Set AUTO RANGE");
                updateProgress(1, 15L);
                // Check boxes are sent as 1 or 0, e.g. a ticked AUTO RANGE gives ":SYST:WRAN 1".
                spHandler.sendSerialPort(":SYST:WRAN " + (chbAutoRange.isSelected() ? "1" : "0"));
                // The pause spaces the commands out, since nothing is read back before the next
                // one is sent.
                Thread.sleep(200);

                updateMessage("Set RAMP JUDGEMENT");
                updateProgress(2, 15L);
                spHandler.sendSerialPort(":SYST:RJUD " + (chbRampJudge.isSelected() ? "1" : "0"));
                Thread.sleep(200);

                updateMessage("Set GR CONT");
                updateProgress(3, 15L);
                // With no toggle selected nothing is sent for GR CONT, though the progress step
                // and pause still happen.
                if (tglGrpGRCont.getSelectedToggle() == rdBtnOFF)
                {
                    spHandler.sendSerialPort(":SYST:GCON OFF");
                }
                else if (tglGrpGRCont.getSelectedToggle() == rdBtnKEY)
                {
                    spHandler.sendSerialPort(":SYST:GCON KEY");
                }
                else if (tglGrpGRCont.getSelectedToggle() == rdBtnVal)
                {
                    // The editor text is sent rather than the spinner value, with any decimal
                    // comma turned into a point, e.g. "1,5" is sent as ":SYST:GCON 1.5".
                    spHandler.sendSerialPort(":SYST:GCON " + spGRCont.getEditor().getText().replace(",", "."));
                }
                Thread.sleep(200);

                updateMessage("Set GFI");
                updateProgress(4, 15L);
                spHandler.sendSerialPort(":SYST:GFI " + (chbGFI.isSelected() ? "1" : "0"));
                Thread.sleep(200);

                updateMessage("Set AFTER FAIL");
                updateProgress(5, 15L);
                // The chosen text is sent as shown, e.g. ":SYST:FAIL STOP".
                spHandler.sendSerialPort(":SYST:FAIL " + cmbAfterFail.getValue());
                Thread.sleep(200);

                updateMessage("Set DC50 AGC");
                updateProgress(6, 15L);
                spHandler.sendSerialPort(":SYST:DAGC " + (chbDC50.isSelected() ? "1" : "0"));
                Thread.sleep(200);

                updateMessage("Set STRT DLY1");
                updateProgress(7, 15L);
                spHandler.sendSerialPort(":SYST:SDLY1 " + spStartDelay.getEditor().getText().replace(",", "."));
                spStartDelay.fireEvent(new ActionEvent());
                Thread.sleep(200);

                updateMessage("Set OFFSET");
                updateProgress(8, 15L);
                spHandler.sendSerialPort(":SYST:OFFSET " + (chbOffset.isSelected() ? "1" : "0"));
                Thread.sleep(200);

                updateMessage("Set DMODE");
                updateProgress(9, 15L);
                // A display mode that was never chosen or fetched is left out rather than sent.
                if (cmbDispMode.getValue() != null)
                {
                    spHandler.sendSerialPort(":SYST:DMODE " + cmbDispMode.getValue().toString());
                }
                Thread.sleep(200);

                updateMessage("Set STRT DLY2");
                updateProgress(10, 15L);
                spHandler.sendSerialPort(":SYST:SDLY2 " + spStartDelay2.getEditor().getText().replace(",", "."));
                spStartDelay2.fireEvent(new ActionEvent());
                Thread.sleep(200);

                updateMessage("Set PRE JUDGE");
                updateProgress(11, 15L);
                // Pre-judge text is sent as typed, without the comma replacement used for the
                // delays, since its range holds only whole numbers.
                spHandler.sendSerialPort(":SYST:PJDG " + spPreJudge.getEditor().getText());
                Thread.sleep(200);

                updateMessage("Set TURN MODE");
                updateProgress(12, 15L);
                spHandler.sendSerialPort(":SYST:TURN " + (chbTurnMode.isSelected() ? "1" : "0"));
                Thread.sleep(200);

                updateMessage("Set ARC MODE");
                updateProgress(13, 15L);
                if (cmbArcMode.getValue() != null)
                {
                    spHandler.sendSerialPort(":SYST:ARC " + cmbArcMode.getValue().toString());
                }
                Thread.sleep(200);

                updateMessage("Set NO JUDGE");
                updateProgress(14, 15L);
                spHandler.sendSerialPort(":SYST:NJDG " + (chbNoJudge.isSelected() ? "1" : "0"));
                Thread.sleep(200);

                updateMessage("Set CHANNEL CHECK");
                updateProgress(15, 15L);
                spHandler.sendSerialPort(":SYST:CCHK " + (chbCHCheck.isSelected() ? "1" : "0"));
                Thread.sleep(200);

                // Reaching here means every pause completed; the value only marks the task as
                // finished normally.
                return true;
            }
        };
    }

    /**
     * Polls the shared reply list once per millisecond for up to 3000 tries, about three seconds
     * or more since each sleep can run long, and reports whether anything arrived. An interrupt
     * during the wait counts as no reply.
     */
    private boolean waitUntilReceived() {
        try {
            int i;
            for (i = 0; spHandler.getValues().size() == 0 && i < 3000; i++)
            {
                Thread.sleep(1);
            }
            // False only when the list is still empty and all 3000 tries were used, so a reply
            // that lands on the last try still returns true.
            if (!(spHandler.getValues().size() != 0 || i != 3000))
            {
                System.out.println("Get Parameter FAILED!");
                return false;
            }
            return true;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs the action on the FX application thread and waits for it to finish, so background tasks
     * can update controls in step with their own work. A null action is rejected before anything
     * runs.
     */
    public static void runAndWait(Runnable action) {
        if (action == null)
            throw new NullPointerException("action");


        // run synchronously on JavaFX thread
        if (Platform.isFxApplicationThread()) {
            // Queueing with runLater and then waiting here would deadlock, since the queued action
            // could run only after this thread returned.
            action.run();
            return;
        }

        // queue on JavaFX thread and wait for completion
        final CountDownLatch doneLatch = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                action.run();
            } finally {
                // Counting down in finally releases the waiting thread even when the action
                // throws; the exception stays on the FX thread and is not passed back to the
                // caller.
                doneLatch.countDown();
            }
        });

        try {
            // If the waiting thread is interrupted, the method returns without waiting for the
            // action, which may still run later; catching the exception also clears the thread's
            // interrupt status.
            doneLatch.await();
        } catch (InterruptedException e) {
            // ignore exception
        }
    }

    /**
     * The two delays summed in milliseconds. For example, 1.4 and 2.6 give 1400 + 2600 = 4000, and
     * 0.5 and 0.5 give 500 + 500 = 1000. The editor text is parsed directly, so any non-numeric text
     * throws NumberFormatException.
     */
    public long getStartDelay()
    {
        // Each delay is rounded to whole milliseconds on its own before the two are added.
        long delay = Math.round(Double.parseDouble(spStartDelay.getEditor().getText()) * 1000)
                    + Math.round(Double.parseDouble(spStartDelay2.getEditor().getText()) * 1000);
        return delay;
    }
}
