/*
 * Runs a DC bias sweep. The user edits a list of bias values and starts a sweep, which turns the
 * list into doubles and runs a daemon Task over them. For each value the Task sends the bias to
 * the second serial device, triggers and reads the first device, and passes the result to the DC
 * bias table presenter on the FX thread. The volatile enabled flag is set when a sweep starts and
 * cleared by stopLogging, and the worker checks it after each point. Bus events enable or disable
 * the button box on connect and disconnect.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBiasControl;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBias.DCBiasPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBias.DCBiasView;
import com.telratec.stmeter.app.main.MainPresenter;
import com.telratec.stmeter.events.ConnectedToBothDevicesEvent;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.net.URL;
import java.util.Collections;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.ToggleSwitch;

public class DCBiasControlPresenter implements Initializable {

    @FXML Button btnStart;
    @FXML Button btnStop;
    @FXML Button btnClear;
    @FXML ToggleSwitch tglSwMeasDisp;
    @FXML ProgressIndicator pgInd;
    @FXML HBox btnBox;
    @FXML TitledPane titledPane;
    @FXML Button btnAdd;
    @FXML Button btnRemove;
    @FXML Button btnUp;
    @FXML Button btnDown;
    @FXML TextField txtNewValue;
    @FXML ListView<String> listBIASValues;
    @Inject EventBus eventBus;
    @Inject DCBiasView dcBiasView;
    DCBiasPresenter dcBiasPresenter;

    /**
     * Index 0 is the meter that is triggered and read; index 1 receives the PARA:CURR, *STA and
     * *STO commands that set, start and stop the bias for each point.
     */
    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
    private SerialPortHandler spHandler2 = SerialPortHandler.getInstance(1);
    private MeasDispView measDispView = new MeasDispView();
    /**
     * The display presenter supplies the selected function at each start and refreshes its window
     * during a sweep when that window is open.
     */
    private MeasDispViewPresenter measDispViewPresenter = (MeasDispViewPresenter) measDispView.getPresenter();
    private Stage stageMeasDisp;
    /**
     * Written on the FX thread by start and stop and read by the worker thread after each point,
     * hence volatile.
     */
    private volatile boolean enabled = false;
    /**
     * Replaced at each start by the command string for the display's function; fetchValues checks
     * it for "lan" or "lbn" to pick the trigger sequence, and it is passed to the table with each
     * reading.
     */
    String function = "lsq";

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        dcBiasPresenter = (DCBiasPresenter) dcBiasView.getPresenter();
        eventBus.register(this);
        btnStart.setGraphic(new ImageView(new javafx.scene.image.Image(getClass().getResourceAsStream("/images/start.png"))));
        btnStop.setGraphic(new ImageView(new javafx.scene.image.Image(getClass().getResourceAsStream("/images/stop.png"))));
        btnStop.setDisable(true);
        btnClear.setGraphic(new ImageView(new javafx.scene.image.Image(getClass().getResourceAsStream("/images/clear.png"))));
        btnClear.setDisable(true);
        btnRemove.setGraphic(new ImageView(new javafx.scene.image.Image(getClass().getResourceAsStream("/images/trash.png"))));
        // Expanding fires the toggle, whose listener opens the measurement window; collapsing
        // closes that window only if one was opened before.
        titledPane.expandedProperty().addListener((ChangeListener<Boolean>) (obs, wasExpanded, isNowExpanded) -> {
            if (!isNowExpanded) {
                if (stageMeasDisp != null) {
                    tglSwMeasDisp.setSelected(false);
                    stageMeasDisp.close();
                    measDispViewPresenter.setWasClosed();
                }
            } else {
                tglSwMeasDisp.fire();
            }
        });

        // Keeps the stage returned by openInWindow so collapsing, deselecting and the per-point
        // refresh can reach the window.
        tglSwMeasDisp.selectedProperty().addListener((ChangeListener<Boolean>) (arg, oldVal, isSelected) -> {
            if (!isSelected && stageMeasDisp.isShowing()) {
                stageMeasDisp.close();
            } else {
                stageMeasDisp = measDispViewPresenter.openInWindow(measDispView, tglSwMeasDisp);
            }
        });

        btnAdd.setOnAction((event) -> {
            // Both checks must pass: "0.8" is added as typed text, while "abc" shows the warning;
            // the text is parsed into a double only when a sweep starts.
            if (NumberUtils.isNumber(txtNewValue.getText()) && isParsableDouble(txtNewValue.getText())) {
                listBIASValues.getItems().add(txtNewValue.getText());
            } else {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Invalid value");
                alert.setHeaderText("Please insert a valid value.");
                alert.setContentText("For Example '1' or '0.8'.");
                alert.showAndWait();

            }
        });

        btnRemove.setOnAction(event -> {
            int selectedIndex = listBIASValues.getSelectionModel().getSelectedIndex();
            // The selected index is -1 when nothing is selected, so the removal is skipped.
            if (selectedIndex >= 0) {
                listBIASValues.getItems().remove(selectedIndex);
            }
        });

        // Default sweep points; the first is selected so Up, Down and Remove work at once.
        listBIASValues.getItems().addAll("1.5", "2", "2.5", "3", "3.5", "4");
        listBIASValues.getSelectionModel().selectFirst();

        btnUp.setOnAction(event -> {
            int selectedIndex = listBIASValues.getSelectionModel().getSelectedIndex();
            // The selection follows the moved item, so repeated clicks keep moving the same value:
            // with "2.5" at index 2, it swaps with "2" and index 1 becomes selected; index 0
            // cannot move up.
            if (selectedIndex > 0) {
                Collections.swap(listBIASValues.getItems(), selectedIndex, selectedIndex - 1);
                listBIASValues.getSelectionModel().select(selectedIndex - 1);
            }
        });

        btnDown.setOnAction(event -> {
            int selectedIndex = listBIASValues.getSelectionModel().getSelectedIndex();
            // The last item cannot move down, and -1 (nothing selected) fails the first test.
            if (selectedIndex >= 0 && selectedIndex < listBIASValues.getItems().size() - 1) {
                Collections.swap(listBIASValues.getItems(), selectedIndex, selectedIndex + 1);
                listBIASValues.getSelectionModel().select(selectedIndex + 1);
            }
        });

        // Stays disabled until a ConnectedToBothDevicesEvent arrives.
        btnBox.setDisable(true);
    }

    private static boolean isParsableDouble(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    @FXML
    private void startLogging() {
        Task fetchMeasValues = startLoggingTask();
        // The indicator follows the task's progress until clearTableView unbinds it and sets it
        // back to 0.
        pgInd.progressProperty().bind(fetchMeasValues.progressProperty());
        function = FunctionUtils.getFunctionCommandString(measDispViewPresenter.getFunction());
        btnStart.setDisable(true);
        btnStop.setDisable(false);
        btnClear.setDisable(true);
        tglSwMeasDisp.setDisable(true);
    }

    /**
     * Resets the meter's stored values and offers to clear an existing table. It then switches the
     * meter to bus triggering, waits 200 ms, and sets enabled before the thread starts so the loop
     * runs. Every list entry is parsed, in list order, into the array the task sweeps; the started
     * task is returned so its progress can be bound.
     */
    public Task startLoggingTask() {
        spHandler.resetValues();
        // if tableview not empty clear view
        if (dcBiasPresenter.getTableValues().size() != 0) {
            clearTableView();
        }
        // With the bus as trigger source the meter measures only on the trigger commands sent in
        // fetchValues; stopLogging switches it back to "TRIG:SOUR INT".
        spHandler.sendSerialPort("TRIG:SOUR BUS");
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        enabled = true;
        Double[] currentValues = new Double[listBIASValues.getItems().size()];
        for (int i = 0; i < listBIASValues.getItems().size(); i++) {
            currentValues[i] = Double.parseDouble(listBIASValues.getItems().get(i));
        }

        Task fetchMeasValues = autoFetchMeasValues(currentValues);

        Thread fetchThread = new Thread(fetchMeasValues);
        fetchThread.setDaemon(true);
        fetchThread.start();

        return fetchMeasValues;
    }

    /**
     * Measures the points in array order. Because enabled is tested only after a point completes,
     * stopping lets the current point finish: with 6 values and a stop during the third, progress
     * ends at 3 of 6. Any exception is printed, and the task still returns true.
     */
    public Task autoFetchMeasValues(Double[] currentVals) {
        return new Task() {
            @Override
            protected Object call() {
                try {
                    for (int i = 0; i < currentVals.length; i++) {
                        fetchValues(currentVals[i]);
                        // Progress is reported after each point as (i + 1) of n, so a finished
                        // sweep ends at 1.
                        updateProgress(i + 1, currentVals.length);
                        if (!enabled) {
                            break;
                        }
                    }
                    // Scheduled on the FX thread when the loop ends, whether all points were done
                    // or the sweep was stopped.
                    Platform.runLater(() -> stopLogging());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }
        };
    }

    /**
     * Sets the bias current and starts the source, waiting 1.2 s in total. It triggers the meter
     * with a sequence chosen by the device name and the function, polls for a reply, and queues
     * the UI update. It then stops the source and resets its values. The method returns the poll
     * count plus 22 (a reply after 40 polls gives 62), or 0 on an exception.
     */
    public int fetchValues(double current) {
        try {
            int retries = 0;
            spHandler2.resetValues();
            spHandler2.sendSerialPort("PARA:CURR " + current);
            Thread.sleep(200);
            spHandler2.sendSerialPort("*STA");
            Thread.sleep(1000);

            // For the ST2826 device, the meter is triggered and then queried with FETC?; the
            // "lan"/"lbn" functions add a buffer clear, and every other case sends only *TRG.
            if (MainPresenter.getSelectedDeviceName().equals("ST2826")) {
                spHandler.sendSerialPort("TRIG");
                Thread.sleep(100);

                spHandler.sendSerialPort("FETC?");
            } else if (function.contains("lan") || function.contains("lbn")) {
                spHandler.sendSerialPort("TRIG");
                Thread.sleep(100);
                // Clearing after TRIG means the wait below sees only data received after this
                // point.
                spHandler.getValues().clear();
                Thread.sleep(250);
                spHandler.sendSerialPort("FETC?");
            } else {
                spHandler.sendSerialPort("*TRG");
            }

            // Waits up to 5000 polls of at least 1 ms each; if nothing arrives, the sweep carries
            // on and reads the table values anyway.
            while (spHandler.getValues().size() == 0 && retries < 5000) {
                retries++;
                Thread.sleep(1);
            }

            // UI work is posted to the FX thread; the table row is labelled with this point's bias
            // current.
            Platform.runLater(() -> {
                if (stageMeasDisp != null && stageMeasDisp.isShowing()) {
                    ((MeasDispViewPresenter) measDispView.getPresenter()).readAndSetMeasDispValues(false);
                }
                dcBiasPresenter.readAndSetTableValues(current, function);
            });
            // The source is stopped after every point, not only at the end of the sweep.
            spHandler2.sendSerialPort("*STO");
            Thread.sleep(200);
            spHandler2.resetValues();
            return (retries + 22);

        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    @FXML
    public void stopLogging() {
        // Runs from the Stop button and, through runLater, when the task ends; clearing enabled
        // makes the worker break after its current point.
        enabled = false;
        spHandler.sendSerialPort("TRIG:SOUR INT");
        spHandler2.sendSerialPort("*STO");
        btnStart.setDisable(false);
        btnStop.setDisable(true);
        btnClear.setDisable(false);
        tglSwMeasDisp.setDisable(false);
    }

    /**
     * Choosing No keeps the table data, but the progress indicator is unbound and reset to 0
     * either way.
     */
    @FXML
    private void clearTableView() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Clear Table and Charts?",
                new ButtonType[]{ButtonType.YES, ButtonType.NO});
        alert.showAndWait();
        if (alert.getResult() == ButtonType.YES) {
            dcBiasPresenter.clearTableView();
            btnClear.setDisable(true);
        }
        pgInd.progressProperty().unbind();
        pgInd.setProgress(0);
    }

    @Subscribe
    public void handleSaveEvent(SaveEvent saveEvent) {
        // A SaveEvent opens the dialog only while this pane is expanded and shown in a window.
        if (titledPane.isExpanded() && titledPane.getScene().getWindow() != null) {
            dcBiasPresenter.showSaveDialog();
        }
    }

    @Subscribe
    public void receiveConnectedToSerialPortEvent(ConnectedToBothDevicesEvent event) {
        System.out.println("Connected!");
        // Enables the controls, hides Start for 100 ms, then asks the display presenter to get the
        // measurement parameters.
        btnBox.setDisable(false);
        btnStart.setVisible(false);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        btnStart.setVisible(true);
        measDispViewPresenter.getParameters();
    }

    @Subscribe
    private void receiveNotConnectedToSerialPortEvent(NotConnectedToSerialPortEvent event) {
        System.out.println("Not Connected!");
        btnBox.setDisable(true);
    }
}
