/*
 * Drives a hipot tester's test plan. The plan is kept as the children of a TreeView root, and each
 * child has a row at the same index in the table values list of the test plan view presenter.
 * Every add, move, remove and drag must change both lists together. Starting the plan runs a
 * background Task that handles the steps in order: device steps set up step 1 over the serial
 * port, start it and poll for replies, tracking extreme readings. Dialog steps run on the FX
 * thread while the worker waits. Settings, connection state, user, firmware and language arrive as
 * EventBus events, and edits auto-save once SaveAndLoadUtils reports a loaded plan.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl;

import com.github.plushaze.traynotification.animations.Animations;
import com.github.plushaze.traynotification.notification.Notifications;
import com.github.plushaze.traynotification.notification.TrayNotification;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.Uitls.SaveAndLoadUtils;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.Uitls.UnitCalc;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.HPTestPlanTableValue;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.HPTestPlanView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.HPTestPlanViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.HPAddTestDialogView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.HPAddTestDialogViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.DeviceSettings.DeviceSettingsView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.DeviceSettings.DeviceSettingsViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSettings.HPTestPlanSettingsView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPFilename;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestOnDeviceStep;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestPause;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestProtocolAttribut;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestScanBarCode;
import com.telratec.stmeter.events.AddToSettingsEvent;
import com.telratec.stmeter.events.AdminLoggedInOrOutEvent;
import com.telratec.stmeter.events.ChangeLanguageEvent;
import com.telratec.stmeter.events.ChangeUserEvent;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.events.RemoveFromSettingsEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.events.SetDeviceNameEvent;
import com.telratec.stmeter.events.SetFirmwareEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.maven.artifact.versioning.ComparableVersion;

/**
 * Presenter for the test plan
 */
public class HPTestPlanControlViewPresenter implements Initializable {

    @FXML
    Button btnStart;
    @FXML
    Button btnStop;
    @FXML
    Button btnClear;
    @FXML
    Button btnRemove;
    @FXML
    Button btnAdd;
    @FXML
    Button btnEdit;
    @FXML
    Button btnOpenDeviceSettings;
    /**
     * Raw TreeView whose root children are the plan steps; a step may have child items of its own,
     * which edit mode maps back to their parent step.
     */
    @FXML
    TreeView treeView;
    @FXML
    Button btnNewTestPlan;
    @FXML
    Button btnSaveTestPlan;
    @FXML
    Button btnLoadTestPlan;
    @FXML
    TitledPane titledPane;
    @FXML
    HBox btnBox;
    /**
     * Created anew each time the pane expands and posted to the settings menu; the same reference
     * is posted again for removal when the pane collapses.
     */
    MenuItem settingsMenuItem;

    @Inject
    private EventBus eventBus;

    @Inject
    private DeviceSettingsView deviceSettingsView;
    @Inject
    private DeviceSettingsViewPresenter deviceSettingsViewPresenter;

    @Inject
    private HPAddTestDialogView addTestDialogView;
    /**
     * Fetched from the dialog view each time the add dialog opens, so it is null until
     * showAddToTestPlan has run once.
     */
    private HPAddTestDialogViewPresenter addTestDialogViewPresenter;

    @Inject
    private HPTestPlanView testPlanView;
    /**
     * Set in initialize; its table values list must stay index-aligned with the children of root.
     */
    private HPTestPlanViewPresenter testPlanViewPresenter;

    @Inject
    public HPTestPlanSettingsView testPlanSettingsView;

    /**
     * Placeholder row inserted after the hovered step during a drag to show where the dragged step
     * will land; its text becomes an arrow followed by the dragged step's text.
     */
    private TreeItem dummy = new TreeItem("←");
    /**
     * Step the placeholder was last placed after; hovering a different step removes the
     * placeholder so that the next drag-over event can place it again.
     */
    private TreeItem lastDraggedOn;

    /**
     * Replaced by setTestPlanRoot; null until a plan is created or loaded, and getTestSteps and
     * the auto-save paths need it set.
     */
    private TreeItem root;
    /**
     * Set by startTestPlan and the worker loop, and cleared by stopTestPlan and the pause dialog;
     * the polling loop in startTestStepOnDevice ends when it is false.
     */
    private boolean testPlanisRunning = false;
    /**
     * Serial port handler instance 0; its values list collects device replies, which the polling
     * loops read and resetValues empties.
     */
    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
    /**
     * Second space-separated word of the step's function value, for example "Function: AC" gives
     * "AC"; it selects commands, labels and units.
     */
    private String functionStr;
    /**
     * Device step being measured; its index in root picks the table row that receives measurement
     * points.
     */
    private HPTestOnDeviceStep currentDeviceTest;
    /**
     * Starts at Double.MIN_VALUE, the smallest positive double, while the minimum starts at
     * Double.MAX_VALUE, so the first qualifying reading replaces each; both are reset at the start
     * of every device step.
     */
    private Double tempMaxVal = Double.MIN_VALUE;
    private Double tempMinVal = Double.MAX_VALUE;
    private Double tempMaxVolt = 0.0;
    /** when the running step was started on the device, in ms */
    private long stepStart;
    /**
     * Verdict of the most recent device reply, set in compareMeasValues; it decides PASS or FAIL
     * and whether a repeat step runs again.
     */
    private boolean testPassed = true;
    /**
     * Cleared by a reply that ends the step, which ends the polling loop for that run.
     */
    private boolean testRunning = false;
    /**
     * Replies waiting to be shown: the worker adds them and setMeasValues drains them on the FX
     * thread, with both sides locking on the list itself.
     */
    ArrayList<String> tempValues = new ArrayList<>();
    private boolean adminIsLoggedIn = false;
    /**
     * The Task that runs the whole plan, and the daemon thread it runs on; stopTestPlan cancels
     * and stops both.
     */
    private Task fetchMeasValues;
    private Thread fetchThread;



    /**
     * Built inside the deferred block of initialize, so its lastPlanLoaded and saveToConfig flags
     * are available only after that block has run.
     */
    private SaveAndLoadUtils saveAndLoadUtils;
    /**
     * Starts as the user's home directory and is replaced by the loaded "lastPath" property; it is
     * passed to HPFilename when the export name is built.
     */
    private String lastPath = System.getProperty("user.home");;
    /**
     * Passed to SaveAndLoadUtils when that object is created; ChangeUserEvent updates this field.
     */
    private String currentUser = "";
    private String deviceName = "";
    /**
     * Auto-export switches and target path, filled from loaded properties by receivePropertie;
     * runProtocolExport reads them at the end of a run.
     */
    private boolean protocolAutoExport = false;
    private boolean protocolAutoExportPDF = false;
    private boolean protocolAutoExportXLSX = false;
    private boolean protocolAutoExportCSV = false;
    private String protocolAutoExportPath = "";
    /**
     * Default channel setting used for "9201S" devices when a step has none; after ": " it lists
     * comma-separated CHn=LEVEL pairs that become one CHAN command each.
     */
    private String channels = "Channel: CH1=LOW,CH2=LOW,CH3=LOW,CH4=LOW,CH5=LOW,CH6=LOW,CH7=LOW,CH8=LOW";
    /**
     * Scientific pattern with five fraction digits, for example 0.000123 becomes "1.23000E-4",
     * before UnitCalc converts the value for display.
     */
    private DecimalFormat format = new DecimalFormat("0.00000E0");
    /**
     * Set true by setFirmware for versions newer than 2.8.4; it changes the IR limit scaling and
     * the units FunctionUtils returns.
     */
    private boolean isNewFirmware = false;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Registering first lets the subscriber methods receive events posted while the rest of
        // the setup runs, including the property replies requested when the pane expands.
        eventBus.register(this);
        testPlanViewPresenter = (HPTestPlanViewPresenter) testPlanView.getPresenter();
        deviceSettingsViewPresenter = (DeviceSettingsViewPresenter) deviceSettingsView.getPresenter();
        btnStart.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/start.png"))));
        btnStop.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/stop.png"))));
        btnClear.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/clear.png"))));
        btnAdd.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/add.png"))));
        btnRemove.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/trash.png"))));
        btnEdit.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/edit.png"))));

        // Nothing has run yet, so there are no results to clear and no plan to stop.
        btnClear.setDisable(true);
        btnStop.setDisable(true);

        // Remove is enabled only when a top-level step is selected, not one of a step's child
        // items.
        treeView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<TreeItem<String>>() {
            public void changed(ObservableValue<? extends TreeItem<String>> observable, TreeItem<String> oldSelection, TreeItem<String> newSelection) {

                if (treeView.getRoot().getChildren().contains(newSelection)) {
                    btnRemove.setDisable(false);
                } else btnRemove.setDisable(true);
            }
        });
        // Every cell is a DnDCell, which supplies drag-and-drop reordering of the steps.
        treeView.setCellFactory(new Callback<TreeView<String>, TreeCell<String>>() {
            @Override
            public TreeCell call(TreeView<String> param) {
                return new DnDCell(param);
            }
        });

        // Expanding adds an "Export settings" menu entry and reloads the export properties;
        // collapsing removes that entry again.
        titledPane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {
            if (!isNowExpanded) {
                eventBus.post(new RemoveFromSettingsEvent(settingsMenuItem));
            } else {
                settingsMenuItem = new MenuItem("Export settings");
                settingsMenuItem.setOnAction(event -> {
                    testPlanSettingsView.openInWindow(false);
                });
                eventBus.post(new AddToSettingsEvent(settingsMenuItem));
                requestProtocolProperties();
            }
        });
        // Deferred to the FX thread's next turn: expanding here fires the listener above,
        // SaveAndLoadUtils gets the now-set presenter, and the last plan is loaded.
        Platform.runLater(() -> {
            titledPane.setExpanded(true);
            FunctionUtils.getFunctions();

            // Without an open port the device controls stay off until a ConnectedToSerialPortEvent
            // enables them.
            if (!spHandler.serialPortOpen) {
                btnOpenDeviceSettings.setDisable(true);
                btnBox.setDisable(true);
            }

            saveAndLoadUtils = new SaveAndLoadUtils(this, eventBus, testPlanViewPresenter, currentUser);
            loadTestPlan();
        });
       // Applies the localized button texts once at startup; later language changes arrive through
       // the subscriber.
       changeLang(new ChangeLanguageEvent());

    }


    /**
     * Appends a new step to root and a matching table row, so both lists grow at the same index. A
     * device step shows its function with "Function: " turned into "Device: ", for example
     * "Function: AC" becomes "Device: AC". The other types get a fixed type label. The plan is
     * saved to the config afterwards if a plan has been loaded.
     */
    public void addTableValueForStep(TreeItem testStep) {
        root.getChildren().addAll(testStep);
        if (testStep instanceof HPTestOnDeviceStep) {

            testPlanViewPresenter.addTableValue(testStep.getValue().toString(), ((String) ((HPTestOnDeviceStep) testStep).function.getValue()).replace("Function: ", "Device: "), true);
        } else if (testStep instanceof HPTestPause) {
            testPlanViewPresenter.addTableValue(testStep.getValue().toString(), "Pause", false);
        } else if (testStep instanceof HPTestProtocolAttribut) {
            testPlanViewPresenter.addTableValue(testStep.getValue().toString(), "Attribute", false);
        } else if (testStep instanceof HPTestScanBarCode) {
            testPlanViewPresenter.addTableValue(testStep.getValue().toString(), "Scan Barcode", false);
        } else if (testStep instanceof HPFilename) {
            testPlanViewPresenter.addTableValue(testStep.getValue().toString(), "Filename", false);
        }
        treeView.refresh();

        // saveToConfig is switched on only around this save, so saveTestPlan writes the config;
        // the same pattern follows every edit below.
        if (saveAndLoadUtils.lastPlanLoaded) {
            saveAndLoadUtils.saveToConfig = true;
            saveTestPlan();
            saveAndLoadUtils.saveToConfig = false;
        }
    }

    /**
     * Removing and reinserting the step at the same index makes the tree's children list report a
     * change, so edited values are redrawn. The step must already be a child of root, since
     * indexOf gives -1 otherwise and the insert fails. Its table row keeps its place and is only
     * refreshed.
     */
    public void addEditedStep(TreeItem testStep) {

        int formerIndex = root.getChildren().indexOf(testStep);
        root.getChildren().remove(testStep);
        root.getChildren().add(formerIndex, testStep);
        treeView.refresh();
        testPlanViewPresenter.refreshTableView();

        if (saveAndLoadUtils.lastPlanLoaded) {
            saveAndLoadUtils.saveToConfig = true;
            saveTestPlan();
            saveAndLoadUtils.saveToConfig = false;
        }
    }

    @FXML
    private void openDeviceSettings() {
        deviceSettingsViewPresenter.openInWindow();
    }

    /**
     * Opens the add dialog in add mode, creating a plan first if the tree has none, and passes the
     * current step count. Add stays disabled until the dialog window is closed. Any exception,
     * such as a missing root after the name dialog is cancelled, is printed and shown as a tray
     * error.
     */
    @FXML
    private void showAddToTestPlan() {
        try {
            addTestDialogViewPresenter = (HPAddTestDialogViewPresenter) addTestDialogView.getPresenter();
            addTestDialogViewPresenter.resetToAddMode();
            if (treeView.getRoot() == null) {
                newTestPlan();
            }
            Stage stage = addTestDialogViewPresenter.openInWindow(getTestSteps().size());
            this.btnAdd.setDisable(true);
            stage.setOnCloseRequest(event -> this.btnAdd.setDisable(false));
        } catch (Exception ex) {
            ex.printStackTrace();
            Platform.runLater(() -> {
                TrayNotification tray = new TrayNotification();
                tray.setTray("Error", ex.getMessage(), Notifications.ERROR);
                tray.setAnimation(Animations.FADE);
                tray.showAndDismiss(Duration.seconds(3));
            });
        }
    }

    /**
     * Opens the dialog in add mode, then switches it to edit mode for the selected step. A
     * selected item with children is treated as the step itself; a leaf is taken to be a child
     * item, so its parent step is edited.
     */
    @FXML
    private void showAddToTestPlanEditMode() {
        if (treeView.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        showAddToTestPlan();
        addTestDialogViewPresenter.setEditMode(true);
        TreeItem selectedItem = (TreeItem) treeView.getSelectionModel().getSelectedItem();
        if (selectedItem.getChildren().size() > 0) {
            addTestDialogViewPresenter.setEditStep(selectedItem);
        } else addTestDialogViewPresenter.setEditStep(selectedItem.getParent());

    }



    /**
     * Swaps the step with the one above in both lists, keeping them aligned. With no selection
     * indexOf gives -1 and nothing is swapped. With the root row shown and the steps collapsed,
     * child i sits at tree row i+1, so selecting row index selects the step at its new position
     * index-1.
     */
    @FXML
    private void moveTestStepUp() {
        int index = root.getChildren().indexOf(treeView.getSelectionModel().getSelectedItem());
        if (0 <= index - 1) {
            Collections.swap(root.getChildren(), index, index - 1);
            Collections.swap(testPlanViewPresenter.getTableValues(), index, index - 1);
        }
        treeView.getSelectionModel().select(index);
    }

    /**
     * Same as moving up but with the step below; the step ends at child index+1, which is tree row
     * index+2 under the same row layout.
     */
    @FXML
    private void moveTestStepDown() {
        int index = root.getChildren().indexOf(treeView.getSelectionModel().getSelectedItem());
        if (index >= 0 && root.getChildren().size() > index + 1) {
            Collections.swap(root.getChildren(), index, index + 1);
            Collections.swap(testPlanViewPresenter.getTableValues(), index, index + 1);
        }
        treeView.getSelectionModel().select(index+2);
    }



    /**
     * Only a selected top-level step is removed. Its table row is removed first, because the row
     * is found by the step's index, which is lost once the step is removed.
     */
    @FXML
    public void removeFromTestPlan() {
        if (treeView.getRoot() != null && treeView.getRoot().getChildren().size() > 0 && treeView.getSelectionModel().getSelectedItem()
                != null && root.getChildren().contains(treeView.getSelectionModel().getSelectedItem())) {
            testPlanViewPresenter.getTableValues().remove(root.getChildren().indexOf(treeView.getSelectionModel().getSelectedItem()));
            getTestSteps().remove((TreeItem) treeView.getSelectionModel().getSelectedItem());
            testPlanViewPresenter.refreshTableView();
            if (saveAndLoadUtils.lastPlanLoaded) {
                saveAndLoadUtils.saveToConfig = true;
                saveTestPlan();
                saveAndLoadUtils.saveToConfig = false;
            }
        }
    }

    @FXML
    private void saveTestPlan() {
        saveAndLoadUtils.saveTestPlan();
    }

    @FXML
    private void loadTestPlan() {
        saveAndLoadUtils.loadTestPlan();
    }

    /**
     * Asks for confirmation when a plan exists, then asks for a name; a confirmed name replaces
     * the root and empties the table. Cancelling the name dialog keeps the current plan.
     */
    @FXML
    private void newTestPlan() {
        if (treeView.getRoot() != null) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Clear test plan and results?", ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            if (alert.getResult() == ButtonType.NO)
                return;
        }
        try {
            TextInputDialog dialog = new TextInputDialog("Test plan");
            dialog.setTitle("New test plan");
            dialog.setHeaderText("Create new test plan");
            dialog.setContentText("Name");

            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/icon.png")));

            dialog.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/icon.png"))));

            Optional<String> result = dialog.showAndWait();
            result.ifPresent(name -> setTestPlanRoot(name));
            if (result.isPresent()) {
                testPlanViewPresenter.getTableValues().clear();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Platform.runLater(() -> {
                TrayNotification tray = new TrayNotification();
                tray.setTray("Error", ex.getMessage(), Notifications.ERROR);
                tray.setAnimation(Animations.FADE);
                tray.showAndDismiss(Duration.seconds(3));
            });
        }
    }

    /**
     * Sends a stop to the device before starting. If earlier results exist, which is when Clear is
     * enabled, the user must confirm clearing them, and declining aborts the start. The plan then
     * runs on a daemon thread so the FX thread stays free and the thread does not keep the JVM
     * alive.
     */
    @FXML
    private void startTestPlan() {
        spHandler.sendSerialPort(":SOUR:SAFE:STOP");

        if (!btnClear.isDisable()) {
            if (!clearResults()) {
                return;
            }
            ;
        }

        btnStop.setDisable(false);
        btnStart.setDisable(true);
        btnOpenDeviceSettings.setDisable(true);
        spHandler.resetValues();
        testPlanisRunning = true;
        fetchMeasValues = runTestPlan();
        fetchThread = new Thread(fetchMeasValues);
        fetchThread.setDaemon(true);
        fetchThread.start();
    }



    /**
     * Sends the stop command twice, 100 ms apart, and clears testPlanisRunning, which ends the
     * polling loops. It also enables Clear, so the next start asks about the old results, then
     * cancels the Task and stops its thread.
     */
    @FXML
    private void stopTestPlan() {
        spHandler.sendSerialPort(":SOUR:SAFE:STOP");

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        spHandler.sendSerialPort(":SOUR:SAFE:STOP");
        spHandler.resetValues();
        testPlanisRunning = false;

        btnStart.setDisable(false);
        btnStop.setDisable(true);
        btnClear.setDisable(false);
        btnOpenDeviceSettings.setDisable(false);
        fetchMeasValues.cancel();
        fetchThread.stop();
    }



    /**
     * Returns true only when the user answers YES; the results are then reset and Clear is
     * disabled again.
     */
    @FXML
    private boolean clearResults() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Clear Results?", ButtonType.YES, ButtonType.NO);
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/icon.png")));
        alert.showAndWait();
        if (alert.getResult() == ButtonType.YES) {
            testPlanViewPresenter.resetResults();
            btnClear.setDisable(true);
            return true;
        }
        return false;

    }

    /**
     * Runs on the worker thread and handles root's children in list order. Both running flags are
     * set before each step. Filename steps are not run here but are read at export time. After the
     * last step the protocol export is queued. Any exception that reaches this method ends in a
     * tray error and a stop on the FX thread.
     */
    private Task runTestPlan() {
        return new Task() {
            @Override
            protected Object call() {
                try {
                    for (Object testStepTemp : treeView.getRoot().getChildren()) {
                        testPlanisRunning = true;
                        testRunning = true;
                        if (testStepTemp instanceof HPTestOnDeviceStep) {
                            runHPTestOnDeviceStep((HPTestOnDeviceStep) testStepTemp);
                        } else if (testStepTemp instanceof HPTestPause) {
                            runHPTestPause((HPTestPause) testStepTemp);
                        } else if (testStepTemp instanceof HPTestProtocolAttribut) {
                            runHPTestProtocolAttribut((HPTestProtocolAttribut) testStepTemp);
                        } else if (testStepTemp instanceof HPTestScanBarCode) {
                            runHPTestScanBarCode((HPTestScanBarCode) testStepTemp);
                        }
                    }
                    runProtocolExport();

                    // This is queued from the worker thread to run on the FX thread. The stop
                    // button and the pause dialog also call stopTestPlan.
                    Platform.runLater(() -> stopTestPlan());

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Platform.runLater(() -> {
                        TrayNotification tray = new TrayNotification();
                        tray.setTray("Error", ex.getCause() + ": " + ex.getMessage(), Notifications.ERROR);
                        tray.setAnimation(Animations.FADE);
                        tray.showAndDismiss(Duration.seconds(3));
                        stopTestPlan();
                    });
                }
                return true;
            }
        };
    }

    /**
     * Resets the extremes, marks the table row "TEST" and clears its earlier points. The repeat
     * flag is the text after ": ", for example "Repeat: true". The device step is then configured
     * and run once, and repeated while repeat is on and the last reply failed.
     */
    private void runHPTestOnDeviceStep(HPTestOnDeviceStep testStep) {
        currentDeviceTest = testStep;
        tempMaxVal = Double.MIN_VALUE;
        tempMinVal = Double.MAX_VALUE;
        tempMaxVolt = 0.0;

        boolean repeatStep = Boolean.parseBoolean(((String) testStep.repeat.getValue()).split(": ")[1]);
        // The row is found by the step's index in root, which relies on the two lists being
        // aligned.
        HPTestPlanTableValue tptVal = testPlanViewPresenter.getTableValues().get(treeView.getRoot().getChildren().indexOf(testStep));
        tptVal.setResult("TEST");
        tptVal.getMeasVals().clear();
        testPlanViewPresenter.refreshTableView();

        // The cast applies before the multiplication, so a time of "Time: 2.5 s" keeps "2.5",
        // becomes 2 and then 2000 ms; a start delay of 3000 ms would then raise the error.
        if (deviceSettingsViewPresenter.getStartDelay() > (long) Double.parseDouble(((String) testStep.time.getValue())
                .replaceAll("[^\\d.]", "")) * 1000L) {
            Platform.runLater(() -> {
                TrayNotification tray = new TrayNotification();
                tray.setTray("Error", "Meas. delay too high for test step!", Notifications.ERROR);
                tray.setAnimation(Animations.FADE);
                tray.showAndDismiss(Duration.seconds(3));
            });
            stopTestPlan();
        }

        setTestStepParameter(testStep);
        startTestStepOnDevice();

        // testPassed comes from the last reply of the previous run. The extremes are not reset
        // between repeats, so the final minimum and maximum cover all runs.
        while (repeatStep && !testPassed) {
            tptVal.setMinValue("-");
            tptVal.setMaxValue("-");
            tptVal.setResult("REPEAT TEST");
            testPlanViewPresenter.refreshTableView();
            startTestStepOnDevice();
        }
        setMinMaxResultForTblVal(tptVal);
    }

    /**
     * The whole step runs on the FX thread through runAndWait, so the worker waits until the
     * dialog closes. Without a wait value a confirmation asks whether to continue, and any answer
     * other than OK stops the plan. With a wait value a progress dialog counts the seconds and
     * closes when waitTask succeeds. In both cases the row is then marked PASS.
     */
    private void runHPTestPause(HPTestPause testStep) {
        runAndWait(() -> {
            if (testStep.continueAfter.getValue() == null) {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Paused");
                alert.setHeaderText("Paused");
                alert.setContentText("Continue with Test plan?");

                Optional<ButtonType> result = alert.showAndWait();
                if (result.isPresent() && result.get() != ButtonType.OK) {
                    testPlanisRunning = false;
                    stopTestPlan();
                }
                HPTestPlanTableValue tptVal = testPlanViewPresenter.getTableValues().get(treeView.getRoot().getChildren().indexOf(testStep));
                tptVal.setResult("PASS");
                testPlanViewPresenter.refreshTableView();
            } else {
                var getParamtersDialog = new Dialog();
                getParamtersDialog.setTitle("Paused");
                getParamtersDialog.setHeaderText("Test plan paused for " + ((String) testStep.continueAfter.getValue()).replaceAll("[^\\d.]", "") + "s...");
                getParamtersDialog.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/pause.png"))));

                VBox content = new VBox();
                content.setSpacing(10);
                Label lblMessage = new Label();
                ProgressBar progressBar = new ProgressBar(0);
                progressBar.setPrefWidth(500);
                content.getChildren().addAll(lblMessage, progressBar);
                getParamtersDialog.getDialogPane().setContent(content);
                // The dialog carries a CLOSE button type, but it is hidden and its managed
                // property follows its visibility, so it takes no layout space; the dialog is
                // closed by the success handler of waitTask.
                getParamtersDialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
                final Node closeButton = getParamtersDialog.getDialogPane().lookupButton(ButtonType.CLOSE);
                closeButton.managedProperty().bind(closeButton.visibleProperty());

                closeButton.setVisible(false);

                // Only digits and dots are kept from the wait value, so "Continue after: 10 s"
                // waits 10 seconds; "2.5" is rounded up to whole seconds.
                final Task waitTask = waitTask((int) Math.ceil(Double.parseDouble(((String) testStep.continueAfter.getValue()).replaceAll("[^\\d.]", ""))));

                waitTask.setOnSucceeded(event -> getParamtersDialog.close());
                waitTask.messageProperty().addListener((observable, oldValue, newValue) -> lblMessage.setText(newValue));
                progressBar.progressProperty().bind(waitTask.progressProperty());

                // The counting Task runs on its own daemon thread; showAndWait keeps handling FX
                // events, so its message and progress updates appear while the dialog is open.
                var threadWaitTask = new Thread(waitTask);
                threadWaitTask.setDaemon(true);
                threadWaitTask.start();
                getParamtersDialog.showAndWait();
                HPTestPlanTableValue tptVal = testPlanViewPresenter.getTableValues().get(treeView.getRoot().getChildren().indexOf(testStep));
                tptVal.setResult("PASS");
            }
        });
    }

    /**
     * Asks for the field value only when the step has no standard value, storing the entry with
     * setInputValue; cancelling leaves it unchanged. The row is marked PASS either way.
     */
    private void runHPTestProtocolAttribut(HPTestProtocolAttribut testStep) {

        if (testStep.standardVal == null) {
            runAndWait(() -> {
                TextInputDialog dialog = new TextInputDialog();
                dialog.setTitle("Protocol field");
                dialog.setHeaderText("Please enter " + testStep.getValue());
                dialog.setContentText(testStep.getValue() + ":");

                Optional<String> result = dialog.showAndWait();
                result.ifPresent(fieldVal -> {
                    testStep.setInputValue(fieldVal);
                });
            });
        }
        HPTestPlanTableValue tptVal = testPlanViewPresenter.getTableValues().get(treeView.getRoot().getChildren().indexOf(testStep));
        tptVal.setResult("PASS");
        testPlanViewPresenter.refreshTableView();
    }

    /**
     * Shows an input dialog whose header lists the step's sub-items, each holding a range in the
     * form "[start-stop]". While the user types, each sub-item shows the matching slice of the
     * text. On OK the full text goes to completeCode and each sub-item's value gets ": " plus its
     * slice appended. The row is marked PASS even if the dialog is cancelled.
     */
    private void runHPTestScanBarCode(HPTestScanBarCode testStep) {
        runAndWait(() -> {
            TextInputDialog dialog = new TextInputDialog();
            dialog.setTitle("Barcode");
            for (var item1 : testStep.getItems()) {
            }
            StringBuilder stringBuilder = new StringBuilder("Please scan or enter " + testStep.getValue() + "\n");
            for (var treeItem : testStep.items) stringBuilder.append(treeItem.getValue() + "\n");
            dialog.setHeaderText(stringBuilder.toString());
            dialog.setContentText(testStep.getValue() + ":");
            dialog.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/barcode.png"))));

            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            stage.getIcons().add(new Image(this.getClass().getResource("/images/icon.png").toString()));

            // The "[start-stop]" range is read after any earlier ": " suffix is removed. For a
            // sub-item "Serial [2-6]" and the text "AB12345X" the header shows "Serial [2-6]:
            // 1234". The stop is clamped to the text length, and a start at or beyond the end
            // shows an empty slice.
            dialog.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
                StringBuilder strBuilder = new StringBuilder("Please scan or enter " + testStep.getValue() + "\n");
                for (var treeItem : testStep.items) {
                    treeItem.setValue(treeItem.getValue().toString().split(": ")[0]);
                    int startIndex = Integer.parseInt(treeItem.getValue().toString().split("\\[")[1].split("-")[0]);
                    int stopIndex = Integer.parseInt(treeItem.getValue().toString().split("\\[")[1].split("-")[1].replace("]", ""));
                    int textLength = dialog.getEditor().getText().length();
                    if (startIndex < textLength) {
                        strBuilder.append(treeItem.getValue() + ": " + dialog.getEditor().getText().substring(startIndex,
                                stopIndex <= textLength ? stopIndex : textLength) + "\n");
                    } else {
                        strBuilder.append(treeItem.getValue() + ": " + "\n");
                    }
                }
                dialog.setHeaderText(strBuilder.toString());
            });
            Optional<String> result = dialog.showAndWait();
            // Same slicing as the live preview, but the start is also clamped with Math.min, so a
            // short code gives an empty slice instead of an exception.
            result.ifPresent(fieldVal -> {
                testStep.completeCode = fieldVal;
                for (var treeItem : testStep.items) {
                    int startIndex = Integer.parseInt(treeItem.getValue().toString().split("\\[")[1].split("-")[0]);
                    int stopIndex = Integer.parseInt(treeItem.getValue().toString().split("\\[")[1].split("-")[1].replace("]", ""));
                    int textLength = fieldVal.length();
                    treeItem.setValue(treeItem.getValue() + ": " + dialog.getEditor().getText().substring(Math.min(startIndex, textLength),
                            stopIndex <= textLength ? stopIndex : textLength));
                }

            });
            HPTestPlanTableValue tptVal = testPlanViewPresenter.getTableValues().get(treeView.getRoot().getChildren().indexOf(testStep));
            tptVal.setResult("PASS");
            testPlanViewPresenter.refreshTableView();
        });
    }

    /**
     * Runs on the FX thread. With auto export on, the file name is the export path plus the name
     * from each Filename step; one file is written for each enabled format, and the last Filename
     * step's row is marked PASS. If no Filename step exists, or auto export is off, the manual
     * save dialog opens instead; in the first case an info tray message is also shown.
     */
    private void runProtocolExport() {
        Platform.runLater(() -> {
            if (protocolAutoExport) {
                var filename = new StringBuilder(protocolAutoExportPath);
                boolean filenameDefined = false;
                HPTestPlanTableValue tptVal = null;
                for (var item : getTestSteps()) {
                    if (item instanceof HPFilename) {
                        tptVal = testPlanViewPresenter.getTableValues().get(treeView.getRoot().getChildren().indexOf(item));
                        filename.append(((HPFilename) item).getFilename(lastPath));
                        filenameDefined = true;
                    }
                }
                if (filenameDefined) {
                    if (protocolAutoExportPDF) {
                        saveAndLoadUtils.saveFile(new File(filename + ".pdf"), "[*.pdf]");
                    }
                    if (protocolAutoExportXLSX) {
                        saveAndLoadUtils.saveFile(new File(filename + ".xlsx"), "[*.xlsx]");
                    }
                    if (protocolAutoExportCSV) {
                        saveAndLoadUtils.saveFile(new File(filename + ".csv"), "[*.csv]");
                    }
                    tptVal.setResult("PASS");
                    testPlanViewPresenter.refreshTableView();
                } else {
                    saveAndLoadUtils.showSaveDialog();
                    TrayNotification tray = new TrayNotification();
                    tray.setTray("ST\u00aeMeter Plus - Info", "For automatic Export please specify \"Filename\" test step.",
                            Notifications.NOTICE);
                    tray.setAnimation(Animations.FADE);
                    tray.showAndDismiss(javafx.util.Duration.seconds(3));
                }
            } else {
                saveAndLoadUtils.showSaveDialog();
            }
        });
    }

    /**
     * Writes the extremes of the step to its row, using the first unit FunctionUtils returns for
     * the function, together with the maximum voltage and a PASS or FAIL verdict from testPassed.
     * A stop is sent in both cases.
     */
    private void setMinMaxResultForTblVal(HPTestPlanTableValue tblVal) {
        var maxVal = UnitCalc.calcVal(format.format(tempMaxVal), true, FunctionUtils.getUnits(functionStr, isNewFirmware)[0]);
        var minVal = UnitCalc.calcVal(format.format(tempMinVal), true, FunctionUtils.getUnits(functionStr, isNewFirmware)[0]);
        tblVal.setMaxValue(maxVal[0] + " " + maxVal[1]);
        tblVal.setMinValue(minVal[0] + " " + minVal[1]);
        tblVal.setMaxVoltage(tempMaxVolt + " V");
        if (testPassed) {
            tblVal.setResult("PASS");
            spHandler.sendSerialPort(":SOUR:SAFE:STOP");
        } else {
            tblVal.setResult("FAIL");
            spHandler.sendSerialPort(":SOUR:SAFE:STOP");
        }
        testPlanViewPresenter.refreshTableView();
    }

    /**
     * Runs on the worker thread and sends the step's settings to the device step 1, with a pause
     * before each next command. The function is selected first, and the method waits for any
     * reply, checking up to 3000 times with 1 ms sleeps. If none arrives, get(0) throws an
     * IndexOutOfBoundsException. That exception is not caught here and ends in runTestPlan's error
     * handling.
     */
    private void setTestStepParameter(HPTestOnDeviceStep testStep) {
        try {
            functionStr = ((String) testStep.function.getValue()).split(" ")[1];
            Thread.sleep(1000);
            spHandler.resetValues();
            spHandler.sendSerialPort(FunctionUtils.getFunctionCommandString(functionStr));
            int i = 0;
            for (i = 0; spHandler.getValues().size() == 0 && i < 3000; i++) {
                Thread.sleep(1);
            }


            System.out.println("Time waited:" + i + "String: " + spHandler.getValues().get(0));
            spHandler.resetValues();
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:" + functionStr + ":LEV " + ((String) testStep.voltage.getValue()).split(": ")[1].replaceAll("[^\\d.]", ""));
            Thread.sleep(200);
            double irFactor = 0.000000001;
            if (isNewFirmware) irFactor = 0.000001;
            // Limit values keep only digits and dots. For IR they are divided by irFactor: 100
            // gives 1.0E11 with the old factor of 1e-9, or 1.0E8 with the new one of 1e-6. For
            // other functions they are divided by 1000, so 5 gives 0.005.
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:" + functionStr + ":LIM:HIGH " + Double.parseDouble((((String) testStep.highLimit.getValue())
                    .split(": ")[1]).replaceAll("[^\\d.]", "")) / (functionStr.equals("IR") ? irFactor : 1000));
            Thread.sleep(200);
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:" + functionStr + ":LIM:LOW " + Double.parseDouble((((String) testStep.lowLimit.getValue()).split(": ")[1])
                    .replaceAll("[^\\d.]", "")) / (functionStr.equals("IR") ? irFactor : 1000));
            Thread.sleep(200);
            // Ramp and fall times are sent from the step only when they are not zero; otherwise
            // both are sent as 0.
            if (!((String) testStep.rise.getValue()).equals("0 s") && testStep.fall.getValue() != "0 s") {
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:" + functionStr + ":TIME:RAMP " + ((String) testStep.rise.getValue()).split(": ")[1]
                        .replaceAll("[^\\d.]", ""));
                Thread.sleep(200);
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:" + functionStr + ":TIME:FALL " + ((String) testStep.fall.getValue()).split(": ")[1]
                        .replaceAll("[^\\d.]", ""));
                Thread.sleep(200);
            } else {
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:" + functionStr + ":TIME:RAMP " + 0);
                Thread.sleep(200);
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:" + functionStr + ":TIME:FALL " + 0);
                Thread.sleep(200);
            }
            // Only AC steps carry a frequency.
            if (functionStr.equals("AC")) {
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:" + functionStr + ":FREQ " + ((String) testStep.frequency.getValue()).replaceAll("[^\\d.]", ""));
                Thread.sleep(200);
            }
            // A test time of 999 or more, for example "Time: 999 s", is sent as TIME:TEST 0.
            if (Double.parseDouble(((String) testStep.time.getValue()).split(": ")[1].replaceAll("[^\\d.]", "")) >= 999) {
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:" + functionStr + ":TIME:TEST 0");
            } else
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:" + functionStr + ":TIME:TEST " + ((String) testStep.time.getValue()).replaceAll("[^\\d.]", ""));
            Thread.sleep(200);
            // On devices whose name contains "9201S", each "CHn=LEVEL" pair of the channel setting
            // becomes one CHAN command; for example "CH3=LOW" is sent as ":CHAN 3:LOW". A step
            // without a channel setting gets the default one stored on it.
            if (getDeviceName().contains("9201S")) {
                if (testStep.channel == null || ((String) testStep.channel.getValue()).equals("")) {
                    testStep.channel = new TreeItem(channels);
                }
                var channs = ((String) testStep.channel.getValue()).split(": ")[1].split(",");
                for (int k = 0; k < channs.length; k++) {
                    spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:" + functionStr + ":CHAN "+
                            channs[k].split("=")[0].replace("CH","") + ":" + channs[k].split("=")[1]);
                    Thread.sleep(100);
                }
            }

            // Label updates are queued to the FX thread because this method runs on the worker.
            Platform.runLater(() -> {
                testPlanViewPresenter.setLblMeasFunc(FunctionUtils.getFunctions(functionStr)[0], FunctionUtils.getFunctions(functionStr)[1]);
                testPlanViewPresenter.setLblLimitsValuesAndUnits((String) testStep.highLimit.getValue(), (String) testStep.lowLimit.getValue());
            });
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            Platform.runLater(() -> {
                TrayNotification tray = new TrayNotification();
                tray.setTray("Error: No device response", ex.getCause() + ex.getMessage(), Notifications.ERROR);
                tray.setAnimation(Animations.FADE);
                tray.showAndDismiss(Duration.seconds(3));
            });
        }
    }

    /**
     * Clears the display queue and the serial buffer, shows "-" placeholders, sends START and
     * records the start time, which measurement times are counted from. It then polls until a
     * reply ends the step or the plan stops, and clears any leftover replies before returning.
     */
    private void startTestStepOnDevice() {
        synchronized (tempValues) {
            tempValues.clear();
        }
        spHandler.resetValues();
        Platform.runLater(() -> testPlanViewPresenter.setLblMeasValueAndUnit("-", FunctionUtils.getUnits(functionStr, isNewFirmware)[0],
                "-", "V"));
        try {
            spHandler.sendSerialPort(":SOUR:SAFE:START");
            stepStart = System.currentTimeMillis();
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            Platform.runLater(() -> {
                TrayNotification tray = new TrayNotification();
                tray.setTray("Error", ex.getMessage(), Notifications.ERROR);
                tray.setAnimation(Animations.FADE);
                tray.showAndDismiss(Duration.seconds(3));
            });
        }
        // Fetching continues until a reply ends the step or the plan stops; a repeated step runs
        // again after the reply that ended its last run.
        testRunning = true;
        while (testPlanisRunning && testRunning) {
            fetchValues();
        }
        spHandler.getValues().clear();
    }

    /**
     * When a start delay is set, it sleeps for that delay plus one second; for example 500 ms
     * gives 1500 ms. fetchValues calls it before every query, so each poll waits this long.
     */
    public void waitForMeasDelay() {
        if (deviceSettingsViewPresenter.getStartDelay() > 0) {
            try {
                Thread.sleep(deviceSettingsViewPresenter.getStartDelay() + 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sends a FETCH2? query and checks for a reply every 10 ms. When nothing has arrived after
     * about 200 checks, or after more checks than the start delay when that delay is above 200, it
     * sends the query again, waits the delay and restarts the count. The count is reset before it
     * can reach 1000, so the loop exits only once a reply is present. The reply is then recorded,
     * queued for display and evaluated.
     */
    private void fetchValues( ) {
        try {
            waitForMeasDelay();
            Thread.sleep(50);
            int i = 0;
            spHandler.sendSerialPort(":TEST:FETCH2?"); //Query
            for (i = 0; spHandler.getValues().size() == 0 && i < 1000; i++) {
                Thread.sleep(10);
                if (spHandler.getValues().size() == 0 && (i > 200 || deviceSettingsViewPresenter.getStartDelay() > 200 && i >
                        deviceSettingsViewPresenter.getStartDelay())) {
                    spHandler.sendSerialPort(":TEST:FETCH2?"); //Query

                    waitForMeasDelay();
                    i = 0;
                }
            }
            // The time since the step started, in ms, divided by 1000 there. For example, 350 ms
            // are recorded as 0.35 s.
            addMeasValueToTableGraph(System.currentTimeMillis() - stepStart);
            Platform.runLater(() -> setMeasValues());
            compareMeasValues();
        } catch (Exception ex) {
            ex.printStackTrace();
            Platform.runLater(() -> {
                TrayNotification tray = new TrayNotification();
                tray.setTray("Error", ex.getMessage(), Notifications.ERROR);
                tray.setAnimation(Animations.FADE);
                tray.showAndDismiss(Duration.seconds(3));
            });
        }
    }

    /**
     * Takes the first reply as "status,voltage,current"; for example "2, 1000.4,1.2E-6" gives
     * voltage 1000 after rounding and current 1.2E-6. If parsing fails, an error is shown and a
     * point with zeros is still added to the current step's row.
     */
    private void addMeasValueToTableGraph(double time) {
        HPTestPlanTableValue tptVal = testPlanViewPresenter.getTableValues().get(treeView.getRoot().getChildren().indexOf(currentDeviceTest));
        time = time / 1000;
        String[] tempValues = ((String) spHandler.getValues().get(0)).split(",");
        Double currentVal = 0.0;
        Integer voltage = 0;
        try {
            currentVal = Double.parseDouble(tempValues[2]);
            voltage = (int) Math.round(Double.parseDouble(tempValues[1].replace(" ", "")));
        } catch (Exception ex) {
            ex.printStackTrace();
            Platform.runLater(() -> {
                TrayNotification tray = new TrayNotification();
                tray.setTray("Error", ex.getMessage(), Notifications.ERROR);
                tray.setAnimation(Animations.FADE);
                tray.showAndDismiss(Duration.seconds(3));
            });
        }
        tptVal.addMeasVal(time, voltage, currentVal);
    }

    /**
     * Evaluates every collected reply by its first field: "2" means passed and ends the step, "1"
     * means passed and the step continues, and any other value means failed and ends it. The
     * maximum current counts only readings with positive voltage. The minimum also ignores zero
     * current, and the maximum voltage takes any reading. Each reply is queued for display.
     * Nothing is done once the plan has stopped.
     */
    private void compareMeasValues() {
        if (!testPlanisRunning) {
            return;
        }
        for (String measVal : spHandler.getValues()) {
            try {
                String[] tempValues = measVal.split(",");
                Double currentVal = Double.parseDouble(tempValues[2]);
                Double voltage = Double.parseDouble(tempValues[1]);

                if (tempValues[0].equals("2")) {
                    testPassed = true;
                    testRunning = false;
                } else if (tempValues[0].equals("1")) {
                    testPassed = true;
                } else {
                    testPassed = false;
                    testRunning = false;
                }


                if (currentVal > tempMaxVal && voltage > 0) tempMaxVal = currentVal;
                if (currentVal < tempMinVal && currentVal != 0 && voltage > 0) tempMinVal = currentVal;
                if (voltage > tempMaxVolt) tempMaxVolt = voltage;

                synchronized (this.tempValues) {
                    this.tempValues.add(measVal);
                }
                spHandler.resetValues();
            } catch (Exception ex) {
                ex.printStackTrace();
                Platform.runLater(() -> {
                    TrayNotification tray = new TrayNotification();
                    tray.setTray("Error", ex.getMessage(), Notifications.ERROR);
                    tray.setAnimation(Animations.FADE);
                    tray.showAndDismiss(Duration.seconds(3));
                });
            }
        }
    }

    /**
     * Runs on the FX thread and drains every queued reply, setting the labels for each in turn, so
     * the last one stays visible. The current goes through UnitCalc, while the voltage is shown as
     * received with "V".
     */
    private void setMeasValues() {
        ArrayList<String> valsToRemove = new ArrayList<>();
        synchronized (tempValues) {
            for (String val : tempValues) {
                String[] tempSplitValues = val.split(",");
                String[] value1AndUnit1 = new String[]{tempSplitValues[1], "V"};
                String[] value2AndUnit2 = UnitCalc.calcVal(tempSplitValues[2], true, FunctionUtils.getUnits(functionStr, isNewFirmware)[0]);
                testPlanViewPresenter.setLblMeasValueAndUnit(value2AndUnit2[0], value2AndUnit2[1], value1AndUnit1[0], value1AndUnit1[1]);
                valsToRemove.add(val);
            }
            tempValues.removeAll(valsToRemove);
        }
    }


    /**
     * Returns root's live children list, so changes to it change the plan; root must be set.
     */
    public List getTestSteps() {
        return root.getChildren();
    }

    public TreeItem getRoot(){
         return root;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Installs a fresh expanded root and empties the table, so both lists start empty and aligned.
     */
    public void setTestPlanRoot(String name) {
        root = new TreeItem(name);
        treeView.setRoot(root);
        treeView.getRoot().setExpanded(true);
        testPlanViewPresenter.getTableValues().clear();
    }

    /**
     * Posts six property requests tagged with this class's name; the values come back through
     * receivePropertie.
     */
    public void requestProtocolProperties() {
        eventBus.post(new LoadPropertiesEvent("lastPath" , this.getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolAutoExportPath" , this.getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolAutoExport" , this.getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolAutoExportPDF" , this.getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolAutoExportXLSX" , this.getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolAutoExportCSV" , this.getClass().getName()));
    }

    /**
     * Replies are applied only when their requester matches this class's name. Boolean properties
     * become true only for the text "true", ignoring case.
     */
    @Subscribe
    public void receivePropertie(ReturnLoadedPropertiesEvent event) {
        if (event.requester == this.getClass().getName()) {
        if (event.key.equals("lastPath")) {
            lastPath = event.value;
        } else if (event.key.equals("protocolAutoExportPath")) {
            protocolAutoExportPath = event.value;
        } else if (event.key.equals("protocolAutoExport")) {
            protocolAutoExport = Boolean.parseBoolean(event.value);
        } else if (event.key.equals("protocolAutoExportPDF")) {
            protocolAutoExportPDF = Boolean.parseBoolean(event.value);
        }else if (event.key.equals("protocolAutoExportXLSX")) {
            protocolAutoExportXLSX = Boolean.parseBoolean(event.value);
        }else if (event.key.equals("protocolAutoExportCSV")) {
            protocolAutoExportCSV = Boolean.parseBoolean(event.value);
        }
        }
    }

    /**
     * Other panes receive the same save event, so only an expanded pane that is shown in a window
     * opens a save dialog.
     */
    @Subscribe
    public void handleSaveEvent(SaveEvent saveEvent) {
        if (titledPane.isExpanded() && titledPane.getScene().getWindow() != null) {
            saveAndLoadUtils.showSaveDialog();
        }
    }

    @Subscribe
    public void userChanged(ChangeUserEvent event) {
        currentUser = event.user;
    }

    @Subscribe
    private void setDeviceName(SetDeviceNameEvent event) {
        deviceName = event.getDeviceName();
    }

    /**
     * Logging in enables the editing and device-settings buttons, and logging out disables them.
     */
    @Subscribe
    private void adminLoggedIn(AdminLoggedInOrOutEvent event) {
        System.out.println("Admin Event!");
        if (event.adminIsLoggedIn) {
            adminIsLoggedIn = true;
            btnAdd.setDisable(false);
            btnRemove.setDisable(false);
            btnNewTestPlan.setDisable(false);
            btnSaveTestPlan.setDisable(false);
            btnOpenDeviceSettings.setDisable(false);
        } else {
            adminIsLoggedIn = false;
            btnAdd.setDisable(true);
            btnRemove.setDisable(true);
            btnNewTestPlan.setDisable(true);
            btnSaveTestPlan.setDisable(true);
            btnOpenDeviceSettings.setDisable(true);
        }
    }

    /**
     * Enables the controls on the FX thread and asks the device settings presenter to read the
     * device parameters, using the start button's window.
     */
    @Subscribe
    public void receiveConnectedToSerialPortEvent(ConnectedToSerialPortEvent event) {
        System.out.println("Connected!");
        Platform.runLater(() -> {
            btnBox.setDisable(false);
            btnStart.setVisible(false);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            btnStart.setVisible(true);
            btnOpenDeviceSettings.setDisable(false);
            deviceSettingsViewPresenter.getDeviceParamters(btnStart.getScene().getWindow());
        });
    }

    @Subscribe
    private void receiveNotConnectedToSerialPortEvent(NotConnectedToSerialPortEvent event) {
        System.out.println("Not Connected!");
        btnBox.setDisable(true);
        btnOpenDeviceSettings.setDisable(true);
    }

    /**
     * Counts whole seconds on its own thread, updating the message and the progress after each
     * one; for 3 seconds the messages are "0s", "1 s", "2 s" and "3 s". With 0 seconds it succeeds
     * at once. On interruption it shows an error and returns false, which still ends the Task in
     * the succeeded state, so the pause dialog closes.
     */
    private javafx.concurrent.Task waitTask(int seconds) {
        return new javafx.concurrent.Task() {
            @Override
            protected Object call() {
                try {
                    int tempSec = 1;
                    updateMessage("0s");
                    updateProgress(0, seconds);
                    for (; tempSec <= seconds; tempSec++) {
                        Thread.sleep(1000);
                        updateMessage(tempSec + " s");
                        updateProgress(tempSec, seconds);
                    }

                    return true;

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Platform.runLater(() -> {
                        TrayNotification tray = new TrayNotification();
                        tray.setTray("Error", ex.getMessage(), Notifications.ERROR);
                        tray.setAnimation(Animations.FADE);
                        tray.showAndDismiss(Duration.seconds(3));
                    });
                    return false;
                }
            }
        };
    }

    /**
     * Lets worker-thread code show modal dialogs and block until they close. Because the latch is
     * released in a finally block, the caller does not hang if the action throws; the exception
     * goes to the FX thread instead of the caller. If the waiting thread is interrupted, it stops
     * waiting and returns at once.
     */
    private static void runAndWait(Runnable action) {
        if (action == null)
            throw new NullPointerException("action");

        // run synchronously on JavaFX thread
        if (Platform.isFxApplicationThread()) {
            action.run();
            return;
        }

        // queue on JavaFX thread and wait for completion
        final CountDownLatch doneLatch = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                action.run();
            } finally {
                doneLatch.countDown();
            }
        });

        try {
            doneLatch.await();
        } catch (InterruptedException e1) {
        }
    }

    /**
     * Looks up the bundle for the default locale each time and sets four button texts; initialize
     * also calls it directly.
     */
    @Subscribe
    public void changeLang(ChangeLanguageEvent event) {
        ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");

        btnNewTestPlan.setText(bundle.getString("new"));
        btnLoadTestPlan.setText(bundle.getString("load"));
        btnSaveTestPlan.setText(bundle.getString("save"));
        btnOpenDeviceSettings.setText(bundle.getString("deviceParSettings"));
    }

    /**
     * Compares versions with ComparableVersion, so "2.9.0" or "2.10" count as newer than 2.8.4
     * while "2.8.4" itself does not. The flag is only ever set to true here.
     */
    @Subscribe
    public void setFirmware(SetFirmwareEvent event) {
        ComparableVersion old_version = new ComparableVersion("2.8.4");
        ComparableVersion version = new ComparableVersion(event.getVersion());

        if (old_version.compareTo(version) < 0) {
            setNewFirmware(true);
            System.out.println("IS NEW FIRMWARE!");
        }
    }

    public void refreshTreeView() {
        treeView.refresh();
    }

    public boolean isNewFirmware() {
        return isNewFirmware;
    }

    public void setNewFirmware(boolean newFirmware) {
        isNewFirmware = newFirmware;
    }

    /**
     * Tree cell that lets the user reorder top-level steps by dragging, with the placeholder row
     * marking where the step will land. A worked case with steps A, B, C, D: dragging A removes
     * it, leaving B, C, D. Hovering C puts the placeholder after it: B, C, placeholder, D. On drop
     * both the table and the tree end as B, C, A, D.
     */
    public class DnDCell extends TreeCell<String>
    {
        private TreeView<String> parentTree;
        private TreeItem<String> tempItem;
        private String item;
        private int oldIndexItem;

        public DnDCell(TreeView<String> parentTree)
        {
            this.parentTree = parentTree;
            setStyle("");
            // Empty cells have no text and cannot start a drag. The dragged step is found by its
            // text, so with duplicate names the first match is used. Only a top-level step is
            // taken out of the tree at once, with its old index kept. Its table row stays in place
            // until the drag is done.
            setOnDragDetected(e -> {
                System.out.println("Drag detected on " + item);
                if (item == null) {
                    return;
                }
                TreeItem<String> itemOnDragged = search(parentTree.getRoot(), item);

                if (treeView.getRoot().getChildren().contains(itemOnDragged)) {

                    tempItem = itemOnDragged;
                    oldIndexItem = treeView.getRoot().getChildren().indexOf(tempItem);
                    treeView.getRoot().getChildren().remove(itemOnDragged);

                    Dragboard dragBoard = startDragAndDrop(TransferMode.MOVE);
                    ClipboardContent content = new ClipboardContent();
                    Label label = new Label(item);
                    label.setTextFill(Color.LIGHTGRAY);
                    Scene scene = new Scene(label);
                    content.put(DataFormat.IMAGE, label.snapshot(new SnapshotParameters(), null));
                    content.put(DataFormat.PLAIN_TEXT, item);
                    dragBoard.setContent(content);
                    e.consume();
                }
            });
            // Runs on the cell where the drag started and moves the table row from the old index
            // to the placeholder's index, or back to the old index when there is no placeholder.
            // The tree is then rebuilt as the comment below explains, and the plan is auto-saved
            // if one was loaded.
            setOnDragDone(e -> {
                System.out.println("Drag done on " + item);
                int newIndex = parentTree.getRoot().getChildren().indexOf(dummy);
                var tptblVal = testPlanViewPresenter.getTableValues().get(oldIndexItem);
                testPlanViewPresenter.getTableValues().remove(tptblVal);
                testPlanViewPresenter.getTableValues().add(newIndex == -1 ? oldIndexItem : newIndex, tptblVal);
                // The dragged step goes in right after the placeholder and the placeholder is then
                // removed, so the step ends up where the placeholder was. With the placeholder at
                // position 3, the step is inserted at 4 and then moves to 3. If no placeholder is
                // present (-1), the step goes back to its old position.
                parentTree.getRoot().getChildren().add(newIndex == -1 ? oldIndexItem : newIndex + 1, tempItem);
                parentTree.getRoot().getChildren().remove(dummy);
                if (saveAndLoadUtils.lastPlanLoaded) {
                    saveAndLoadUtils.saveToConfig = true;
                    saveTestPlan();
                    saveAndLoadUtils.saveToConfig = false;
                }
                e.consume();
            });
            // Any drag carrying text is accepted as a move. When no placeholder exists, one is
            // inserted after the hovered step, labelled with the dragged text, and the hovered
            // step is selected. Over an empty cell or a child item, indexOf gives -1, so the
            // placeholder goes to the top. Hovering a different step removes the placeholder so
            // the next event can place it again.
            setOnDragOver(e -> {
                if (e.getDragboard().hasString()) {
                    String valueToMove = e.getDragboard().getString();
                    TreeItem<String> itemOnDragged = search(parentTree.getRoot(), item);
                    e.acceptTransferModes(TransferMode.MOVE);

                    if (itemOnDragged != dummy) {
                        if (!parentTree.getRoot().getChildren().contains(dummy)) {
                            parentTree.getRoot().getChildren().add(parentTree.getRoot().getChildren().indexOf(itemOnDragged) + 1,
                                    dummy);
                            dummy.setValue("\u2190" + " " + valueToMove);
                            lastDraggedOn = itemOnDragged;
                            parentTree.getSelectionModel().select(itemOnDragged);
                        } else {
                            if (lastDraggedOn != itemOnDragged) {
                                parentTree.getRoot().getChildren().remove(dummy);
                            }
                        }
                    }
                    System.out.println("Drag over " + item + " index: " + parentTree.getRoot().getChildren().indexOf(itemOnDragged));
                    parentTree.getRoot().setExpanded(true);
                }
                e.consume();
            });
        }

        private TreeItem<String> search(TreeItem<String> currentNode, String valueToSearch)
        {
            TreeItem<String> result = null;

            // valueToSearch is compared with the whole value as plain text. The first
            // match in depth-first order is returned, or null if nothing matches.
            if (currentNode.getValue().equals(valueToSearch)) {
                result = currentNode;
            } else if (!currentNode.isLeaf()) {
                ObservableList<TreeItem<String>> children = currentNode.getChildren();

                for (TreeItem<String> child : children) {
                    result = search(child, valueToSearch);
                    if (result != null) {
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * Keeps the cell's text in item so the drag handlers can find the step; empty cells store
         * null.
         */
        @Override
        protected void updateItem(String item, boolean empty)
        {
            super.updateItem(item, empty);

            this.item = item;

            setText(item);
        }
    }
}
