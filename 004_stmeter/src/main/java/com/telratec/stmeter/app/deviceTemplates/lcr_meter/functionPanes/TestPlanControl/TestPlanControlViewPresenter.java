/*
 * Runs a test-plan pane for an LCR meter. It keeps a tree of test steps, lets the user edit,
 * reorder, save and load them, and executes them on the instrument over a serial port. Row i of
 * the test-plan presenter's table belongs to child i of the tree root, so every add, remove, swap
 * and drag changes both lists together. Starting a plan sends setup commands and launches a
 * background Task that walks the root's children in order: it configures the meter for each device
 * step, polls readings until the step time runs out, and writes min, max and the pass/fail result
 * into the matching row, while pause, attribute and barcode steps show dialogs on the FX thread
 * through runAndWait. The worker and the FX thread share the volatile isRunning flag, the
 * temporary min/max fields and tempValues, and export options arrive as property replies on the
 * Guava EventBus.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl;

import com.github.plushaze.traynotification.animations.Animations;
import com.github.plushaze.traynotification.notification.Notifications;
import com.github.plushaze.traynotification.notification.TrayNotification;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.UnitCalc;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan.TestPlanTableValue;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan.TestPlanView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan.TestPlanViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.AddTestDialog.AddTestDialogView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.AddTestDialog.AddTestDialogViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSettings.TestPlanSettingsView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.Filename;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestOnDeviceStep;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestPause;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestProtocolAttribut;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestScanBarCode;
import com.telratec.stmeter.app.main.MainPresenter;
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
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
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
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.inject.Inject;

public class TestPlanControlViewPresenter implements Initializable {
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
    /**
     * Only the root's direct children are test steps; deeper items are a step's own sub-items,
     * which the remove button, the move buttons' swaps and drag-and-drop all leave alone.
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
    @FXML
    HBox tstPlanLoadSaveBox;
    @FXML
    HBox treeControlBox;
    @FXML
    CheckBox chbUnitHeaders;
    /**
     * Not an FXML control: a new item is made each time the pane expands and is handed to the
     * settings menu through the event bus.
     */
    MenuItem settingsMenuItem;
    @FXML
    Label lblUnitHeaders;

    @Inject
    EventBus eventBus;
    @Inject
    AddTestDialogView addTestDialog;
    /**
     * Fetched from the dialog view each time the add dialog opens, so it is null until then.
     */
    AddTestDialogViewPresenter addTestDialogViewPresenter;
    @Inject
    TestPlanView testPlanView;
    /**
     * Presenter of the results table whose rows mirror the tree's steps by index.
     */
    TestPlanViewPresenter testPlanViewPresenter;
    @Inject
    TestPlanSettingsView testPlanSettingsView;

    /**
     * One shared drop marker that drag-over inserts among the root's children to show where a
     * dragged step will land; drag-done puts the step after it and removes it again.
     */
    private TreeItem dummy = new TreeItem("\u2190");
    /**
     * Step the drop marker was last placed after; hovering a different step removes the marker so
     * the next drag-over event can place it there.
     */
    private TreeItem<String> lastDraggedOn;
    /**
     * Same object as the tree view's root once setTestPlanRoot has run, and null before; methods
     * that read root.getChildren() rely on a plan existing.
     */
    private TreeItem root;
    /**
     * Volatile because stopTestPlan clears it on the FX thread while the worker Task reads it in
     * its step, repeat and polling loops.
     */
    private volatile boolean isRunning = false;
    /**
     * Serial handler obtained with index 0; it is used for every command and reading in this
     * class.
     */
    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
    /**
     * Command string of the current device step's function, set by setTestStepParameter and read
     * when fetching, comparing and converting readings to units.
     */
    private String functionStr;
    /**
     * Starts at -Double.MAX_VALUE so the first reading of a step is always greater; runTestPlan
     * resets it at each device step.
     */
    private Double tempMaxVal = -1.7976931348623157E308;
    /**
     * Starts at Double.MAX_VALUE so the first reading of a step is always smaller; reset per
     * device step together with the maximum.
     */
    private Double tempMinVal = Double.MAX_VALUE;
    /**
     * Raw text of the reading that set the extreme, kept so the table shows the device's own
     * number string after unit conversion rather than a reformatted double.
     */
    private String tempMaxValStr;
    private String tempMinValStr;
    /**
     * Overwritten by every reading in compareMeasValues, so a step's result follows its last
     * reading, not all of them; set back to true at each step's start.
     */
    private boolean testPassed = true;
    /**
     * Readings accepted by compareMeasValues and waiting for display; copy-on-write because the
     * worker adds while the FX thread iterates and removes in setMeasValues.
     */
    List<String> tempValues = new CopyOnWriteArrayList<>();
    private SaveAndLoadUtils saveAndLoadUtils;
    /**
     * Defaults to the user's home directory until a lastPath property reply replaces it; Filename
     * steps receive it when building the export name.
     */
    String lastPath = System.getProperty("user.home");
    private boolean adminIsLoggedIn = false;
    /**
     * Auto-export switch and per-format flags, all off until property replies set them;
     * runTestPlan reads them after the last step.
     */
    boolean protocolAutoExport = false;
    boolean protocolAutoExportPDF  = false;
    boolean protocolAutoExportXLSX = false;
    boolean protocolAutoExportCSV = false;
    /**
     * Prefix of every auto-export file name; a Filename step's name is appended directly to it, so
     * any separator must already be part of this value.
     */
    String protocolAutoExportPath = "";
    /**
     * Updated by ChangeUserEvent; SaveAndLoadUtils receives the value held when it is constructed,
     * and a later reassignment here does not change that argument.
     */
    private String currentUser = "";
    /**
     * True when the current step turns on comparator swap; then the second value of each reading
     * is tracked for min/max and the second unit is used.
     */
    private boolean compSwapOn = false;


    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Registering makes the @Subscribe methods below receive bus events, including the
        // property replies requested when the pane expands.
        eventBus.register(this);
        testPlanViewPresenter = (TestPlanViewPresenter) testPlanView.getPresenter();

        btnStart.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/start.png"))));
        btnStop.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/stop.png"))));
        btnClear.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/clear.png"))));
        btnAdd.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/add.png"))));
        btnRemove.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/trash.png"))));
        btnEdit.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/edit.png"))));

        // Every tree cell is a DnDCell, which gives drag-and-drop reordering of top-level steps.
        treeView.setCellFactory(new Callback<TreeView<String>, TreeCell<String>>() {

            @Override
            public TreeCell call(TreeView<String> param) {
                return new DnDCell(param);
            }
        });

        // Enable remove button only for top-level test steps
        treeView.getSelectionModel().selectedItemProperty().addListener(
                (ChangeListener) (obs, oldSelection, newSelection) -> {

                    // Selecting the root or a step's sub-item disables Remove, because only direct
                    // children of the root have table rows to remove with them.
                    if (treeView.getRoot().getChildren().contains(newSelection)) {
                        btnRemove.setDisable(false);
                    } else {
                        btnRemove.setDisable(true);
                    }
                }
        );

        // add the export settings menu item while the pane is expanded, remove it when collapsed
        titledPane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {

            // Collapsing removes the menu item added by the last expansion; each expansion builds
            // a new item, so the add and the remove always refer to the same instance.
            if (!isNowExpanded) {
                eventBus.post(new RemoveFromSettingsEvent(settingsMenuItem));
            } else {
                settingsMenuItem = new MenuItem("Export Settings");
                settingsMenuItem.setOnAction(event -> {
                    testPlanSettingsView.openInWindow(false);
                });
                eventBus.post(new AddToSettingsEvent(settingsMenuItem));
                // Asking for the export properties again on every expansion means values saved
                // elsewhere since the last opening are picked up.
                requestProtocolProperties();
            }
        });

        // Nothing has run yet, so there are no results to clear and no run to stop.
        btnClear.setDisable(true);
        btnStop.setDisable(true);
        // Deferred to a later FX pulse: it checks the port, builds SaveAndLoadUtils, loads the
        // plan and applies the language texts.
        Platform.runLater(() -> {
            if (!spHandler.serialPortOpen) {
                // With no open port the run buttons stay disabled until a
                // ConnectedToSerialPortEvent arrives.
                btnBox.setDisable(true);
            }

            // saveAndLoadUtils stays null until this runs; every method below that saves, loads or
            // checks lastPlanLoaded depends on it.
            saveAndLoadUtils = new SaveAndLoadUtils(this, eventBus, testPlanViewPresenter, currentUser);
            loadTestPlan();
            changeLang(new ChangeLanguageEvent());
        });

    }

    /**
     * Appends a new step to the tree and a matching table row, keeping both lists the same length;
     * a step of none of the five checked types is added to the tree without a row.
     */
    public void addTableValueForStep(TreeItem testStep) {

        root.getChildren().addAll(testStep);

        if (testStep instanceof TestOnDeviceStep) {
            // A device step's row takes the function item's text with its "Function: " prefix
            // swapped for "Device: ", so "Function: X" becomes "Device: X"; only this row type is
            // created with the flag set to true.
            testPlanViewPresenter.addTableValue(testStep.getValue().toString(), ((String) ((TestOnDeviceStep) testStep).function.getValue()).replace("Function: ", "Device: "), true);
        } else if (testStep instanceof TestPause) {
            testPlanViewPresenter.addTableValue(testStep.getValue().toString(), "Pause", false);
        } else if (testStep instanceof TestProtocolAttribut) {
            testPlanViewPresenter.addTableValue(testStep.getValue().toString(), "Attribute", false);
        } else if (testStep instanceof TestScanBarCode) {
            testPlanViewPresenter.addTableValue(testStep.getValue().toString(), "Scan Barcode", false);
        } else if (testStep instanceof Filename) {
            testPlanViewPresenter.addTableValue(testStep.getValue().toString(), "Filename", false);
        }

        treeView.refresh();

        // When the plan came from a load, the change is saved at once with saveToConfig raised
        // only for that call, so a later manual save runs with the flag cleared.
        if (saveAndLoadUtils.lastPlanLoaded) {

            saveAndLoadUtils.saveToConfig = true;
            saveTestPlan();
            saveAndLoadUtils.saveToConfig = false;
        }

    }

    /**
     * Removing and re-inserting the edited step at its own index makes the children list report a
     * change, so the tree redraws its new values; the step must already be a root child, since
     * indexOf returns -1 otherwise.
     */
    public void addEditedStep(TreeItem testStep) {

        int formerIndex = root.getChildren().indexOf(testStep);

        root.getChildren().remove(testStep);
        root.getChildren().add(formerIndex, testStep);

        treeView.refresh();
        // The row object stays in place, so a refresh is enough for the table to show the edited
        // step.
        testPlanViewPresenter.refreshTableView();

        if (saveAndLoadUtils.lastPlanLoaded) {

            saveAndLoadUtils.saveToConfig = true;
            saveTestPlan();
            saveAndLoadUtils.saveToConfig = false;
        }
    }

    @FXML
    private void moveTestStepUp() {

        // No selection or a sub-item gives -1, and the first step gives 0; in both cases the check
        // below swaps nothing.
        int index = root.getChildren().indexOf(treeView.getSelectionModel().getSelectedItem());
        if (0 <= index - 1) {
            // Tree and table are swapped with the same indexes so row i still matches step i; for
            // example selecting index 2 swaps it with index 1 in both lists.
            Collections.swap(root.getChildren(), index, index - 1);
            Collections.swap(testPlanViewPresenter.getTableValues(), index, index - 1);
        }
        // Selection indexes count visible rows, and the shown root row is row 0, so child k sits
        // at row k+1; after moving up the step is child index-1, which is row index.
        treeView.getSelectionModel().select(index);
    }

    @FXML
    private void moveTestStepDown() {

        int index = root.getChildren().indexOf(treeView.getSelectionModel().getSelectedItem());
        // Moves only when a lower neighbour exists; for example with four steps, index 3 stays
        // put.
        if (0 <= index && root.getChildren().size() > index + 1) {
            Collections.swap(root.getChildren(), index, index + 1);
            Collections.swap(testPlanViewPresenter.getTableValues(), index, index + 1);
        }
        // After moving down the step is child index+1, which with the root row shown is visible
        // row index+2.
        treeView.getSelectionModel().select(index + 2);
    }

    /**
     * Opens the add dialog modally in add mode, first creating a plan when the tree has no root.
     */
    @FXML
    private void showAddToTestPlan() {

        // The presenter is fetched and switched to add mode on every opening, so an earlier edit
        // session does not carry over.
        this.addTestDialogViewPresenter = (AddTestDialogViewPresenter) this.addTestDialog.getPresenter();
        this.addTestDialogViewPresenter.resetToAddMode();
        this.addTestDialogViewPresenter.setEditMode(false);

        try {
            if (this.treeView.getRoot() == null) {
                newTestPlan();
            }

            Stage stage = new Stage();
            stage.setTitle("Add Test Step");
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/icon.png")));
            // A JavaFX parent can be the root of only one Scene, so the dialog view's existing
            // scene is reused once it has one.
            stage.setScene(this.addTestDialog.getView().getScene() == null ? new Scene(this.addTestDialog.getView()) : this.addTestDialog.getView().getScene());

            this.addTestDialogViewPresenter.setStage(stage);
            // The dialog learns the current number of steps before it is shown.
            this.addTestDialogViewPresenter.setNrOfSteps(root.getChildren().size());
            stage.setResizable(false);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.show();
            // Add stays disabled while the dialog is open and is turned back on by the window's
            // close-request handler.
            btnAdd.setDisable(true);
            stage.setOnCloseRequest(event -> {
                btnAdd.setDisable(false);
            });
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
     * Opens the same dialog and then switches it to edit mode; the order matters because
     * showAddToTestPlan resets the dialog to add mode.
     */
    @FXML
    private void showAddToTestPlanEditMode() {

        showAddToTestPlan();
        this.addTestDialogViewPresenter.setEditMode(true);
        // The selected tree item becomes the step being edited; the dialog hands it back through
        // addEditedStep.
        this.addTestDialogViewPresenter.setEditStep((TreeItem) this.treeView.getSelectionModel().getSelectedItem());

    }

    @FXML
    private void removeFromTestPlan() {
        // Acts only on a selected direct child of the root; the root row and sub-items are
        // ignored.
        if (this.treeView.getRoot() != null && this.treeView.getRoot().getChildren().size() > 0) {
            if (this.treeView.getSelectionModel().getSelectedItem() != null && root.getChildren().contains(this.treeView.getSelectionModel().getSelectedItem())) {

                // The row is removed by the step's index before the step itself, because indexOf
                // needs the step still in the list.
                testPlanViewPresenter.getTableValues().remove(root.getChildren().indexOf(treeView.getSelectionModel().getSelectedItem()));
                this.treeView.getRoot().getChildren().remove(this.treeView.getSelectionModel().getSelectedItem());
                testPlanViewPresenter.refreshTableView();

                // A plan that came from a load is saved straight after the removal, in the same
                // way as in addTableValueForStep.
                if (saveAndLoadUtils.lastPlanLoaded) {

                    saveAndLoadUtils.saveToConfig = true;
                    saveTestPlan();
                    saveAndLoadUtils.saveToConfig = false;
                }
            }
        }

    }

    @FXML
    private void saveTestPlan() {

        // Saving and its file handling live in SaveAndLoadUtils, which receives this presenter and
        // the table presenter when built.
        saveAndLoadUtils.saveTestPlan();

    }

    @FXML
    private void loadTestPlan() {

        // Also runs once from the deferred start-up block in initialize.
        saveAndLoadUtils.loadTestPlan();

    }

    @FXML
    private void newTestPlan() {

        // Asks for confirmation only when a plan exists; NO keeps the current plan, and any other
        // answer goes on to the name dialog.
        if (this.treeView.getRoot() != null) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Clear test plan and results?", new ButtonType[]{ButtonType.YES, ButtonType.NO});
            alert.showAndWait();
            if (alert.getResult() == ButtonType.NO) {
                return;
            }
        }

        try {
            // The name field is pre-filled with "Test plan"; cancelling the dialog leaves tree and
            // table unchanged.
            TextInputDialog dialog = new TextInputDialog("Test plan");
            dialog.setTitle("New test plan");
            dialog.setHeaderText("Create new test plan");
            dialog.setContentText("Name");
            // The dialog's window is cast to Stage only to give it the application icon.
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/icon.png")));
            dialog.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/icon.png"))));
            Optional<String> result = dialog.showAndWait();

            result.ifPresent(name -> {
                setTestPlanRoot(name);
                // Table rows are cleared only when a new root is set.
                this.testPlanViewPresenter.getTableValues().clear();
            });
        } catch (Exception ex) {
            ex.printStackTrace();

            TrayNotification tray = new TrayNotification();
            tray.setTray("Error", ex.getMessage(), Notifications.ERROR);
            tray.setAnimation(Animations.FADE);
            tray.showAndDismiss(Duration.seconds(3));
        }

    }

    /**
     * Starting clears old results first if any exist, locks every editing control, sends the setup
     * commands on the FX thread and hands the step loop to a daemon thread.
     */
    @FXML
    private void startTestPlan() {

        // Clear is enabled only after a run, so this asks whether to drop the previous results;
        // answering NO keeps them and the run still starts.
        if (!btnClear.isDisable()) {
            clearResults();
        }
        btnStop.setDisable(false);
        btnStart.setDisable(true);

        tstPlanLoadSaveBox.setDisable(true);
        treeControlBox.setDisable(true);
        treeView.setDisable(true);

        spHandler.resetValues();

        try {
            // The four setup commands are spaced by 200 ms sleeps on the FX thread, so the UI is
            // held for about 800 ms before the worker starts.
            spHandler.sendSerialPort("TRIG:SOUR BUS");
            Thread.sleep(200L);
            spHandler.sendSerialPort("COMP ON");
            Thread.sleep(200L);
            spHandler.sendSerialPort("COMP:MODE ATOL");
            Thread.sleep(200L);
            spHandler.sendSerialPort("DISP:PAGE MEAS");
            Thread.sleep(200L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();

            TrayNotification tray = new TrayNotification();
            tray.setTray("Error", ex.getMessage(), Notifications.ERROR);
            tray.setAnimation(Animations.FADE);
            tray.showAndDismiss(Duration.seconds(3));
        }

        // Set before the thread starts, so the worker's loops see a running state from their first
        // check.
        this.isRunning = true;

        Task fetchMeasValues = runTestPlan();
        // The worker is a daemon thread, so a run still in progress does not keep the JVM alive on
        // exit.
        Thread fetchThread = new Thread(fetchMeasValues);

        fetchThread.setDaemon(true);
        fetchThread.start();

    }

    /**
     * Clearing isRunning makes the worker leave its polling and repeat loops and break after the
     * current step; it does not interrupt a command or sleep already in progress.
     */
    @FXML
    private void stopTestPlan() {

        this.isRunning = false;
        spHandler.sendSerialPort("COMP OFF");
        btnStart.setDisable(false);
        btnStop.setDisable(true);
        // Clear is enabled after every stop, which startTestPlan later reads as a sign that
        // results exist.
        btnClear.setDisable(false);
        tstPlanLoadSaveBox.setDisable(false);
        treeControlBox.setDisable(false);
        treeView.setDisable(false);

    }

    /**
     * Resets the results table only after YES and disables Clear again until the next run stops.
     */
    @FXML
    private void clearResults() {

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Clear Results?", new ButtonType[]{ButtonType.YES, ButtonType.NO});

        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/icon.png")));

        alert.showAndWait();

        if (alert.getResult() == ButtonType.YES) {

            testPlanViewPresenter.resetResults();
            btnClear.setDisable(true);

        }

    }

    /**
     * Builds the worker that runs each root child in order, then triggers export and stops the
     * run; any exception ends the run with stopTestPlan and an error notification.
     */
    public Task runTestPlan() {
        return new Task() {
            @Override
            protected Object call() {

                try {
                    // Iterates the live children list; the tree and its editing controls are
                    // disabled for the whole run, so the list is not changed meanwhile.
                    for (Object testStepTemp : treeView.getRoot().getChildren()) {

                        testPassed = true;
                        // The flag is set again at the start of each step; a stop is honoured by
                        // the check after the step and by the loops inside it.
                        isRunning = true;

                        if (testStepTemp instanceof TestOnDeviceStep) {
                            tempMaxVal = -1.7976931348623157E308;
                            tempMinVal = Double.MAX_VALUE;
                            compSwapOn = false;
                            TestOnDeviceStep testStep = (TestOnDeviceStep) testStepTemp;

                            // The repeat item's text is split at ": ", so text ending in ": true"
                            // enables repeating; text without that separator throws and ends the
                            // run.
                            boolean repeatStep = Boolean.parseBoolean(((String) testStep.repeat.getValue()).split(": ")[1]);
                            // The row at the step's own index receives this step's results.
                            TestPlanTableValue tptVal = (TestPlanTableValue) testPlanViewPresenter.getTableValues().get(treeView.getRoot().getChildren().indexOf(testStepTemp));

                            tptVal.setResult("TEST");
                            testPlanViewPresenter.refreshTableView();

                            setTestStepParameter(testStep);
                            // The time text's second space-separated token is read as seconds, so
                            // a token of 2.5 gives 2500 ms of polling.
                            runTestStepOnDevice((long) (Double.parseDouble(((String) testStep.time.getValue()).split(" ")[1]) * 1000.0D));
                            setMinMaxResultForTblVal(tptVal);

                            // Repeats while the step fails, repeating is enabled and the run has
                            // not been stopped; the tracked extremes are not reset between
                            // attempts, so the final min and max cover every attempt.
                            while (repeatStep && !testPassed && isRunning) {
                                tptVal.setMinValue("-");
                                tptVal.setMaxValue("-");
                                tptVal.setResult("REPEAT TEST");
                                testPlanViewPresenter.refreshTableView();
                                runTestStepOnDevice((long) (Double.parseDouble(((String) testStep.time.getValue()).split(" ")[1]) * 1000.0D));
                            }

                            // Writes the final min, max and result; for a step that passed at once
                            // this repeats the values written above.
                            setMinMaxResultForTblVal(tptVal);
                        } else if (testStepTemp instanceof TestPause) {
                            TestPause testStep = (TestPause) testStepTemp;

                            // Dialogs must be built on the FX thread; runAndWait also blocks the
                            // worker until the pause ends, so the next step waits for it.
                            runAndWait(() -> {
                                // A pause with a duration counts down by itself; one without asks
                                // the user whether to go on.
                                if (testStep.continueAfter.getValue() != null) {

                                    Dialog getParamtersDialog = new Dialog();
                                    getParamtersDialog.setTitle("Paused");
                                    // Only digits and dots are kept, e.g. "Continue after: 5 s"
                                    // gives "5". A decimal such as "2.5" survives this filter and
                                    // is rounded up to whole seconds below.
                                    getParamtersDialog.setHeaderText("Test plan paused for " + ((String) testStep.continueAfter.getValue()).replaceAll("[^\\d.]", "") + "s...");
                                    getParamtersDialog.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/pause.png"))));

                                    VBox content = new VBox();
                                    content.setSpacing(10.0D);
                                    Label lblMessage = new Label();
                                    ProgressBar progressBar = new ProgressBar(0.0D);
                                    progressBar.setPrefWidth(500.0D);
                                    content.getChildren().addAll(new Node[]{lblMessage, progressBar});
                                    getParamtersDialog.getDialogPane().setContent(content);
                                    getParamtersDialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
                                    Node closeButton = getParamtersDialog.getDialogPane().lookupButton(ButtonType.CLOSE);
                                    // A CLOSE button type is present so the succeeded handler's
                                    // close() can shut the dialog; binding managed to visible and
                                    // hiding it keeps the user from ending the pause early.
                                    closeButton.managedProperty().bind(closeButton.visibleProperty());
                                    closeButton.setVisible(false);
                                    // The task sleeps one second per tick; when it succeeds the
                                    // handler below closes the dialog, which lets showAndWait
                                    // return.
                                    Task waitTask = waitTask((int) Math.ceil(Double.parseDouble(((String) testStep.continueAfter.getValue()).replaceAll("[^\\d.]", ""))));
                                    waitTask.setOnSucceeded(event -> {
                                        getParamtersDialog.close();
                                    });
                                    // Task messages reach this listener on the FX thread, so the
                                    // label can be set directly.
                                    waitTask.messageProperty().addListener(new ChangeListener<String>() {

                                        @Override
                                        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

                                            lblMessage.setText(newValue);
                                        }

                                    });
                                    // Progress moves from 0 to 1 as the ticks count up to the
                                    // rounded number of seconds.
                                    progressBar.progressProperty().bind(waitTask.progressProperty());

                                    Thread threadWaitTask = new Thread(waitTask);
                                    threadWaitTask.setDaemon(true);
                                    threadWaitTask.start();
                                    getParamtersDialog.showAndWait();

                                    TestPlanTableValue tptVal = (TestPlanTableValue) testPlanViewPresenter.getTableValues().get(treeView.getRoot().getChildren().indexOf(testStepTemp));

                                    tptVal.setResult("PASS");
                                } else {
                                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                                    alert.setTitle("Paused");
                                    alert.setHeaderText("Paused");
                                    alert.setContentText("Continue with Test plan?");

                                    Optional<ButtonType> result = alert.showAndWait();
                                    // Any answer other than OK clears isRunning, so the loop ends
                                    // after this step; the pause row is still marked PASS.
                                    if (result.get() != ButtonType.OK) {
                                        isRunning = false;
                                    }

                                    TestPlanTableValue tptVal = (TestPlanTableValue) testPlanViewPresenter.getTableValues().get(treeView.getRoot().getChildren().indexOf(testStepTemp));

                                    tptVal.setResult("PASS");
                                    testPlanViewPresenter.refreshTableView();

                                }
                            });
                        } else if (testStepTemp instanceof TestProtocolAttribut) {
                            TestProtocolAttribut testStep = (TestProtocolAttribut) testStepTemp;

                            // The operator is asked only when the attribute has no standard value;
                            // cancelling leaves the input unset, and the row is marked PASS either
                            // way.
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

                            TestPlanTableValue tptVal = (TestPlanTableValue) testPlanViewPresenter.getTableValues().get(treeView.getRoot().getChildren().indexOf(testStepTemp));
                            tptVal.setResult("PASS");
                            testPlanViewPresenter.refreshTableView();

                        } else if (testStepTemp instanceof TestScanBarCode) {
                            // Barcode steps prompt for one code and split it into the step's items
                            // by the character ranges written in each item's text.
                            TestScanBarCode testStep = (TestScanBarCode) testStepTemp;

                            runAndWait(() -> {
                                // the parts scanned in an earlier run are dropped first
                                testStep.items.forEach(treeItem -> treeItem.setValue(treeItem.getValue().split(": ")[0]));
                                TextInputDialog dialog = new TextInputDialog();
                                dialog.setTitle("Barcode");

                                // Before any typing the header lists each item's text without a
                                // scanned part.
                                StringBuilder stringBuilder = new StringBuilder("Please scan or enter " + testStep.getValue() + "\n");
                                for (TreeItem treeItem : testStep.items) {
                                    stringBuilder.append(treeItem.getValue() + "\n");
                                }
                                dialog.setHeaderText(stringBuilder.toString());
                                dialog.setContentText(testStep.getValue() + ":");
                                dialog.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/barcode.png"))));

                                Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
                                // The icon is loaded from the resource URL string here, whereas
                                // the other dialogs use a stream.
                                stage.getIcons().add(new Image(this.getClass().getResource("/images/icon.png").toString()));

                                // live update of the header while typing
                                dialog.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
                                    StringBuilder strBuilder = new StringBuilder("Please scan or enter " + testStep.getValue() + "\n");
                                    for (TreeItem treeItem : testStep.items) {
                                        // The range is read from the text after "[", as
                                        // start-stop; for example "[3-8]" gives start 3 and stop
                                        // 8.
                                        int startIndex = Integer.parseInt(treeItem.getValue().toString().split("\\[")[1].split("-")[0]);
                                        int stopIndex = Integer.parseInt(treeItem.getValue().toString().split("\\[")[1].split("-")[1].replace("]", ""));
                                        int textLength = dialog.getEditor().getText().length();
                                        // With start 3, stop 8 and typed text "ABCDEFGHIJ" the
                                        // preview shows "DEFGH"; with text "ABCDE" the stop is cut
                                        // to the length and "DE" shows; with three or fewer
                                        // characters the part stays empty.
                                        if (startIndex < textLength) {
                                            strBuilder.append(treeItem.getValue() + ": " + dialog.getEditor().getText().substring(startIndex, stopIndex <= textLength ? stopIndex : textLength) + "\n");
                                        } else {
                                            strBuilder.append(treeItem.getValue() + ": " + "\n");
                                        }
                                    }
                                    dialog.setHeaderText(strBuilder.toString());
                                });

                                // Cancelling keeps the items stripped of any scanned part; the row
                                // is still marked PASS below.
                                Optional<String> result = dialog.showAndWait();
                                result.ifPresent(fieldVal -> {
                                    for (TreeItem treeItem : testStep.items) {
                                        int startIndex = Integer.parseInt(treeItem.getValue().toString().split("\\[")[1].split("-")[0]);
                                        int stopIndex = Integer.parseInt(treeItem.getValue().toString().split("\\[")[1].split("-")[1].replace("]", ""));
                                        int textLength = fieldVal.length();
                                        // Math.min on the start gives an empty part when the code
                                        // is shorter than the range start, instead of an
                                        // exception; each item's text becomes "text: part".
                                        treeItem.setValue(treeItem.getValue() + ": " + dialog.getEditor().getText().substring(Math.min(startIndex, textLength), stopIndex <= textLength ? stopIndex : textLength));
                                    }
                                });

                                TestPlanTableValue tptVal = (TestPlanTableValue) testPlanViewPresenter.getTableValues().get(treeView.getRoot().getChildren().indexOf(testStepTemp));
                                tptVal.setResult("PASS");
                                testPlanViewPresenter.refreshTableView();
                            });
                        }

                        // Checked after every step, so a stop or a declined pause ends the loop
                        // but still reaches the export code below.
                        if (!isRunning) {
                            break;
                        }
                    }

                    // Export runs on the FX thread after the loop, also when the run ended early.
                    Platform.runLater(() -> {
                        if (protocolAutoExport) {
                            String filename = protocolAutoExportPath;
                            boolean filenameDefined = false;
                            TestPlanTableValue tptVal = null;
                            // Every Filename step appends its name to the export path, so two such
                            // steps join their names; the row of the last one is the one marked
                            // PASS.
                            for (Object item : getTestSteps()) {
                                if (item instanceof Filename) {
                                    tptVal = (TestPlanTableValue) testPlanViewPresenter.getTableValues().get(treeView.getRoot().getChildren().indexOf(item));
                                    filename = filename + ((Filename) item).getFilename(lastPath);
                                    filenameDefined = true;
                                }
                            }
                            if (filenameDefined) {
                                // One file is written for each enabled format, its extension added
                                // to the built name, e.g. name plus ".pdf".
                                if (protocolAutoExportPDF) {
                                    saveAndLoadUtils.saveFile(new File(filename+".pdf"),"[*.pdf]");
                                }
                                if (protocolAutoExportXLSX) {
                                    saveAndLoadUtils.saveFile(new File(filename+".xlsx"),"[*.xlsx]");
                                }
                                if (protocolAutoExportCSV) {
                                    saveAndLoadUtils.saveFile(new File(filename+".csv"),"[*.csv]");
                                }
                                tptVal.setResult("PASS");
                                testPlanViewPresenter.refreshTableView();
                            }
                            else {
                                // With auto-export on but no Filename step, the normal save dialog
                                // opens together with a notice asking for such a step.
                                saveAndLoadUtils.showSaveDialog();
                                TrayNotification tray = new TrayNotification();
                                tray.setTray("ST\u00aeMeter Plus - Info", "For automatic Export please specify \"Filename\" test step.", Notifications.NOTICE);
                                tray.setAnimation(Animations.FADE);
                                tray.showAndDismiss(Duration.seconds(3));
                            }
                        } else {
                            saveAndLoadUtils.showSaveDialog();
                        }

                    });

                    // Queued after the export block; Platform.runLater runs tasks in order, so the
                    // export runs before the controls are unlocked.
                    Platform.runLater(() -> {
                        stopTestPlan();
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();

                    Platform.runLater(() -> {
                        stopTestPlan();
                        TrayNotification tray = new TrayNotification();
                        tray.setTray("Error", ex.getMessage(), Notifications.ERROR);
                        tray.setAnimation(Animations.FADE);
                        tray.showAndDismiss(Duration.seconds(3));
                    });
                }
                return true;
            }

        };
    }

    /**
     * Converts the tracked extremes into value and unit text for the row and sets PASS only if the
     * last reading passed and the run was not stopped.
     */
    private void setMinMaxResultForTblVal(TestPlanTableValue tblVal) {
        int funcStrIfSwapped = 0;
        // The unit list has the first value's unit at index 0 and the second value's unit at index
        // 1, matching which value compareMeasValues tracked.
        if (compSwapOn) {
            funcStrIfSwapped = 1;
        }
        // The unit-headers checkbox is passed straight to the conversion for both values.
        String[] maxVal = UnitCalc.calcVal(tempMaxValStr, chbUnitHeaders.isSelected(), FunctionUtils.getUnits(this.functionStr)[funcStrIfSwapped]);
        String[] minVal = UnitCalc.calcVal(tempMinValStr, chbUnitHeaders.isSelected(), FunctionUtils.getUnits(this.functionStr)[funcStrIfSwapped]);

        tblVal.setMaxValue(maxVal[0] + " " + maxVal[1]);
        tblVal.setMinValue(minVal[0] + " " + minVal[1]);

        if (this.testPassed && this.isRunning) {
            tblVal.setResult("PASS");
        } else {
            tblVal.setResult("FAIL");
        }

        testPlanViewPresenter.refreshTableView();
    }

    /**
     * Sends the step's function, frequency, speed, swap and limits to the meter, with a 200 ms
     * sleep between most commands, then updates the limit labels on the FX thread.
     */
    public void setTestStepParameter(TestOnDeviceStep testStep) {

        try {
            // The function item's second space-separated token is mapped to the command string
            // that the later reading and unit code depend on.
            this.functionStr = FunctionUtils.getFunctionCommandString(((String) testStep.function.getValue()).split(" ")[1]);

            spHandler.sendSerialPort("FUNC:IMP " + this.functionStr);
            Thread.sleep(200L);
            // The frequency token is sent with "KHZ" appended, so a token of 1 is sent as 1KHZ.
            spHandler.sendSerialPort("FREQ " + ((String) testStep.frequency.getValue()).split(" ")[1] + "KHZ");
            Thread.sleep(200L);
            spHandler.sendSerialPort("APER " + ((String) testStep.speed.getValue()).split(" ")[1]);
            Thread.sleep(200L);

            // Text ending in "Swap: true" turns swap on; any other text turns it off, and
            // compSwapOn follows either way.
            if (Boolean.parseBoolean(((String) testStep.swap.getValue()).replace("Swap: ", ""))) {
                spHandler.sendSerialPort("COMP:SWAP ON");
                compSwapOn = true;
            } else {
                spHandler.sendSerialPort("COMP:SWAP OFF");
                compSwapOn = false;
            }
            Thread.sleep(200L);

            spHandler.sendSerialPort("COMP:BIN:CLE");
            Thread.sleep(200L);
            spHandler.sendSerialPort("COMP:MODE ATOL");
            Thread.sleep(200L);
            // Bin tolerances are set in absolute mode around a nominal of 0, so the two limits
            // sent below act directly as the bin's bounds.
            spHandler.sendSerialPort("COMP:TOL:NOM 0");
            Thread.sleep(200L);

            // Limits are read from the text after ": ", e.g. a high-limit item ending in ": 10 µH"
            // gives "10 µH".
            String hightLimit = ((String) testStep.highLimit.getValue()).split(": ")[1];
            String lowLimit = ((String) testStep.lowLimit.getValue()).split(": ")[1];

            // A unit starting with the micro sign is scaled by 10^-6 after a comma is turned into
            // a dot, so "10 µH" is sent as about 1.0E-5; limits with any other unit are sent
            // unchanged, unit text included.
            if (hightLimit.split(" ").length > 1 && hightLimit.split(" ")[1].substring(0, 1).equals("\u00b5")) {
                hightLimit = String.valueOf(Double.parseDouble(hightLimit.split(" ")[0].replace(",", ".")) * Math.pow(10.0D, -6.0D));
            }
            if (lowLimit.split(" ").length > 1 && lowLimit.split(" ")[1].substring(0, 1).equals("\u00b5")) {
                lowLimit = String.valueOf(Double.parseDouble(lowLimit.split(" ")[0].replace(",", ".")) * Math.pow(10.0D, -6.0D));
            }

            // Bin 1 receives the low limit first and the high limit second.
            spHandler.sendSerialPort("COMP:TOL:BIN1 " + lowLimit + "," + hightLimit);
            // This runs on the worker thread, so the label updates are queued to the FX thread.
            Platform.runLater(() -> {
                testPlanViewPresenter.setLblMeasFunc(FunctionUtils.getFunctions(this.functionStr)[0], FunctionUtils.getFunctions(this.functionStr)[1]);
                testPlanViewPresenter.setLblLimitsValuesAndUnits((String) testStep.highLimit.getValue(), (String) testStep.lowLimit.getValue(), compSwapOn);
            });
        } catch (InterruptedException ex) {
            ex.printStackTrace();

            TrayNotification tray = new TrayNotification();
            tray.setTray("Error", ex.getMessage(), Notifications.ERROR);
            tray.setAnimation(Animations.FADE);
            tray.showAndDismiss(Duration.seconds(3));
        }
    }

    /**
     * Calls fetchValues over and over until the time has passed or the run is stopped; the elapsed
     * time is taken before each fetch, so a time of 0 fetches nothing, any positive time fetches
     * at least once, and the last fetch may overrun.
     */
    public void runTestStepOnDevice(long timeInMilSec) {

        long tStart = System.currentTimeMillis();
        long tDelta = 0L;

        // Readings from the previous step that were not yet shown are dropped so they do not
        // appear under this step.
        tempValues.clear();

        while (this.isRunning && tDelta < timeInMilSec) {
            long tNow = System.currentTimeMillis();
            tDelta = tNow - tStart;
            fetchValues();
        }

    }

    /**
     * Triggers one measurement, waits up to about 2 s for a reply, queues the display update and
     * compares the reading; returns the number of 1 ms polls plus 22, or 0 when an exception is
     * caught.
     */
    public int fetchValues() {

        try {

            // The two device names checked here get TRIG followed by a query; other devices get
            // that sequence only for function strings containing either substring below, and a
            // single *TRG otherwise.
            if (MainPresenter.getSelectedDeviceName().equals("ST2826") || MainPresenter.getSelectedDeviceName().contains("ST2827")) {
                spHandler.sendSerialPort("TRIG");
                Thread.sleep(100L);
                spHandler.sendSerialPort("FETC?");
            } else {
                if (functionStr.contains("lan") || functionStr.contains("lbn")) {
                    spHandler.sendSerialPort("TRIG");
                    Thread.sleep(100L);
                    // Values collected after the trigger are cleared before the FETC? query is
                    // sent.
                    spHandler.getValues().clear();
                    Thread.sleep(250L);
                    spHandler.sendSerialPort("FETC?");
                } else {
                    spHandler.sendSerialPort("*TRG");
                }
            }

            int i;
            // Polls every millisecond until the handler holds a value or 2000 polls pass; if
            // nothing arrives, the comparison sees an empty list and changes nothing.
            for (i = 0; spHandler.getValues().size() == 0 && i < 2000; ++i) {
                Thread.sleep(1L);
            }

            // The display runs later on the FX thread and shows whatever compareMeasValues has
            // added to tempValues by then.
            Platform.runLater(() -> {
                setMeasValues();
            });
            compareMeasValues();

            return i + 22;
        } catch (Exception ex) {
            ex.printStackTrace();

            Platform.runLater(() -> {
                TrayNotification tray = new TrayNotification();
                tray.setTray("Error", ex.getMessage(), Notifications.ERROR);
                tray.setAnimation(Animations.FADE);
                tray.showAndDismiss(Duration.seconds(3));
            });
        }

        return 0;
    }

    /**
     * For each reading held by the handler, updates the pass flag and the step's extremes, queues
     * the reading for display and resets the handler's values.
     */
    private void compareMeasValues() {

        for (String measVal : spHandler.getValues()) {
            try{
                String[] tempValues = measVal.split(",");

                // Both values are parsed even for dcr; a reading that will not parse or has too
                // few fields is skipped with an error notification.
                Double val1 = Double.parseDouble(tempValues[0]);
                Double val2 = Double.parseDouble(tempValues[1]);

                // the comparator field of the reading decides pass or fail
                if (!this.functionStr.equals("dcr")) {
                    // The comparator field is the fourth comma-separated value, or the third for
                    // dcr; a field starting with "+0" or "0" fails, so "+0" fails and "+1" passes.
                    this.testPassed = !tempValues[3].startsWith("+0") && !tempValues[3].startsWith("0");
                } else {
                    this.testPassed = !tempValues[2].startsWith("+0") && !tempValues[2].startsWith("0");
                }

                // With swap on, the second value is the one tracked; otherwise the first. For
                // example readings "1.2,…" then "0.9,…" give a max of 1.2 and a min of 0.9.
                if (compSwapOn) {
                    if (val2 > this.tempMaxVal) {
                        this.tempMaxVal = val2;
                        this.tempMaxValStr = tempValues[1];
                    }
                    if (val2 < this.tempMinVal) {
                        this.tempMinVal = val2;
                        this.tempMinValStr = tempValues[1];
                    }
                } else {
                    if (val1 > this.tempMaxVal) {
                        this.tempMaxVal = val1;
                        this.tempMaxValStr = tempValues[0];
                    }
                    if (val1 < this.tempMinVal) {
                        this.tempMinVal = val1;
                        this.tempMinValStr = tempValues[0];
                    }
                }
                this.tempValues.add(measVal);
                // Resetting after each accepted reading means the next fetch's wait loop starts
                // from an empty list.
                spHandler.resetValues();
            } catch(Exception ex) {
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
     * Converts every pending reading to value and unit pairs and pushes them to the measurement
     * labels, so the last one handled stays visible; dcr shows dashes for the second value.
     */
    private void setMeasValues() {
        ArrayList<String> valsToRemove = new ArrayList<>();
        for (String val : tempValues) {
            String[] tempSplitValues = val.split(",");
            String[] value1AndUnit1 = UnitCalc.calcVal(tempSplitValues[0], true, FunctionUtils.getUnits(this.functionStr)[0]);
            String[] value2AndUnit2 = new String[]{"-", "-"};
            if (!this.functionStr.equals("dcr")) {
                value2AndUnit2 = UnitCalc.calcVal(tempSplitValues[1], true, FunctionUtils.getUnits(this.functionStr)[1]);
            }

            testPlanViewPresenter.setLblMeasValueAndUnit(value1AndUnit1[0], value1AndUnit1[1], value2AndUnit2[0], value2AndUnit2[1]);
            valsToRemove.add(val);
        }
        // Only the readings handled here are removed; readings the worker added during the loop
        // are not in the copy-on-write iteration and stay for the next call.
        tempValues.removeAll(valsToRemove);
    }

    /**
     * Replaces the whole plan with an empty, expanded root of the given name and clears every
     * table row, so tree and table are both empty.
     */
    public void setTestPlanRoot(String name) {

        this.root = new TreeItem(name);
        this.treeView.setRoot(root);
        this.treeView.getRoot().setExpanded(true);
        testPlanViewPresenter.getTableValues().clear();

    }

    /**
     * Gives callers such as SaveAndLoadUtils the same root object the tree shows, or null before
     * any plan exists.
     */
    public TreeItem getRoot() {
        return root;
    }

    /**
     * Posts one load request per export property, each tagged with this class's name so the
     * replies can be recognised in receivePropertie.
     */
    public void requestProtocolProperties() {

        System.out.println("protocolHeaderPathRequest!");
        eventBus.post(new LoadPropertiesEvent("lastPath", this.getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolAutoExportPath", this.getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolAutoExport", this.getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolAutoExportPDF", this.getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolAutoExportXLSX", this.getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolAutoExportCSV", this.getClass().getName()));

    }

    /**
     * Stores a property reply meant for this class; keys not listed are ignored, and the flags use
     * Boolean.parseBoolean, so any text other than "true" in any case gives false.
     */
    @Subscribe
    public void receivePropertie(ReturnLoadedPropertiesEvent event) {

        if (event.requester == this.getClass().getName()) {
            if (event.requester == this.getClass().getName()) {
                if (event.key.equals("lastPath")) {
                    this.lastPath = event.value;
                } else if (event.key.equals("protocolAutoExportPath")) {
                    protocolAutoExportPath = event.value;
                } else if (event.key.equals("protocolAutoExport")) {
                    protocolAutoExport = Boolean.parseBoolean(event.value);
                } else if (event.key.equals("protocolAutoExportPDF")) {
                    protocolAutoExportPDF = Boolean.parseBoolean(event.value);
                } else if (event.key.equals("protocolAutoExportXLSX")) {
                    protocolAutoExportXLSX = Boolean.parseBoolean(event.value);
                }
                else if (event.key.equals("protocolAutoExportCSV")) {
                    protocolAutoExportCSV = Boolean.parseBoolean(event.value);
                }
            }
        }
    }

    /**
     * Opens the save dialog only while this pane is expanded and attached to a scene.
     */
    @Subscribe
    public void handleSaveEvent(SaveEvent saveEvent) {

        if (this.titledPane.isExpanded() && titledPane.getScene() != null) {
            saveAndLoadUtils.showSaveDialog();
        }

    }

    /**
     * Enables the run buttons once a port is connected; Start is hidden and shown again around a
     * 10 ms sleep on the thread that posted the event.
     */
    @Subscribe
    public void receiveConnectedToSerialPortEvent(ConnectedToSerialPortEvent event) {
        System.out.println("Connected!");
        btnBox.setDisable(false);
        btnStart.setVisible(false);
        try {
            Thread.sleep(10L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        btnStart.setVisible(true);
    }

    /**
     * Losing the port disables the whole run button box again.
     */
    @Subscribe
    private void receiveNotConnectedToSerialPortEvent(NotConnectedToSerialPortEvent event) {
        System.out.println("Not Connected!");
        btnBox.setDisable(true);
    }

    /**
     * Only this field changes; SaveAndLoadUtils keeps the user it was given when built.
     */
    @Subscribe
    public void userChanged(ChangeUserEvent event) {
        currentUser = event.user;
    }

    /**
     * Admin login enables, and logout disables, Add, Remove, New and Save, and the flag records
     * the current state.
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
        } else {
            adminIsLoggedIn = false;
            btnAdd.setDisable(true);
            btnRemove.setDisable(true);
            btnNewTestPlan.setDisable(true);
            btnSaveTestPlan.setDisable(true);
        }

    }


    /**
     * Tree cell that moves top-level steps by dragging: drag start removes the step, drag-over
     * shows the shared marker after the hovered step, and drag-done puts the step where the marker
     * stands and moves its table row too.
     */
    public class DnDCell extends TreeCell<String> {
        /**
         * Tree the cell belongs to; its root's children are the list that drags change.
         */
        private TreeView<String> parentTree;
        /**
         * Step removed at drag start, held until drag-done inserts it again.
         */
        private TreeItem<String> tempItem;
        /**
         * Text of the cell's current item, kept by updateItem and used to find the tree item by
         * value.
         */
        private String item;
        /**
         * Position the dragged step had before removal; it is used to find its table row and as
         * the drop point when no marker exists.
         */
        private int oldIndexItem;


        private DnDCell(TreeView<String> parentTree) {
            this.parentTree = parentTree;
            this.setStyle("");

            setOnDragDetected(event -> {
                System.out.println("Drag detected on " + this.item);
                // Empty cells start no drag.
                if (this.item == null) {
                    return;
                }

                // Lookup is by text, so when two items share a text the first one in depth-first
                // order is the one used.
                TreeItem<String> itemOnDragged = search(parentTree.getRoot(), this.item);

                // Only top-level steps can be dragged; the step leaves the tree now and comes back
                // in drag-done.
                if (treeView.getRoot().getChildren().contains(itemOnDragged)) {
                    tempItem = itemOnDragged;
                    oldIndexItem = treeView.getRoot().getChildren().indexOf(tempItem);
                    treeView.getRoot().getChildren().remove(itemOnDragged);
                } else {
                    return;
                }

                Dragboard dragBoard = startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                Label label = new Label(this.item);
                label.setTextFill(Color.LIGHTGRAY);
                // Placing the label in a throwaway Scene lets CSS and layout be applied before the
                // snapshot that becomes the drag image.
                new Scene(label);
                content.put(DataFormat.IMAGE, label.snapshot(new SnapshotParameters(), null));
                content.put(DataFormat.PLAIN_TEXT, this.item);
                dragBoard.setContent(content);
                event.consume();
            });

            // Drag-done fires on the source cell after a drop or a cancelled drag; the step is put
            // back right after the marker and the marker is then removed, so the step takes the
            // marker's index.
            setOnDragDone(event -> {
                System.out.println("Drag done on " + this.item);

                // Example: with steps A,B,C,D, dragging A leaves B,C,D; hovering C puts the marker
                // at index 2, the table row moves from 0 to 2, and the tree becomes B,C,A,D.
                int newIndex = parentTree.getRoot().getChildren().indexOf(dummy);
                if (newIndex == -1) {
                    // Without a drop marker the step goes back to its old place.
                    newIndex = this.oldIndexItem;
                    parentTree.getRoot().getChildren().add(newIndex, dummy);
                }

                // The row is taken from the step's old index because the table was never changed
                // while the tree item was out.
                TestPlanTableValue tptblVal = (TestPlanTableValue) testPlanViewPresenter.getTableValues().get(this.oldIndexItem);
                testPlanViewPresenter.getTableValues().remove(tptblVal);
                testPlanViewPresenter.getTableValues().add(newIndex, tptblVal);

                // indexOf has already found the marker or it was just inserted, so newIndex is not
                // -1 here and the step goes at newIndex + 1, directly after the marker.
                parentTree.getRoot().getChildren().add(newIndex + (newIndex == -1 ? 2 : 1), this.tempItem);
                parentTree.getRoot().getChildren().remove(dummy);

                // A drag that changes a loaded plan is saved at once, as with the other edits.
                if (saveAndLoadUtils.lastPlanLoaded) {

                    saveAndLoadUtils.saveToConfig = true;
                    saveTestPlan();
                    saveAndLoadUtils.saveToConfig = false;
                }

                event.consume();
            });

            // Accepts any drag carrying text as a move and keeps the marker directly after the
            // step under the pointer.
            setOnDragOver(event -> {

                if (event.getDragboard().hasString()) {
                    String valueToMove = event.getDragboard().getString();

                    // Hovering the root row or an empty cell gives an item that is not a root
                    // child, so indexOf returns -1 and the marker goes to position 0, placing the
                    // step first.
                    TreeItem<String> itemOnDragged = search(parentTree.getRoot(), this.item);
                    event.acceptTransferModes(TransferMode.MOVE);
                    if (itemOnDragged != dummy) {
                        // The marker is added once and labelled with the dragged text; moving onto
                        // another item removes it, and the next drag-over event places it again
                        // there.
                        if (!parentTree.getRoot().getChildren().contains(dummy)) {
                            parentTree.getRoot().getChildren().add(parentTree.getRoot().getChildren().indexOf(itemOnDragged) + 1, dummy);
                            dummy.setValue("\u2190 " + valueToMove);
                            lastDraggedOn = itemOnDragged;
                            parentTree.getSelectionModel().select(itemOnDragged);
                        } else if (lastDraggedOn != itemOnDragged) {
                            parentTree.getRoot().getChildren().remove(dummy);
                        }
                    }
                    System.out.println("Drag over " + this.item + " index: " + parentTree.getRoot().getChildren().indexOf(itemOnDragged));
                    parentTree.getRoot().setExpanded(true);
                }
                event.consume();
            });

        }

        /**
         * Depth-first search from the given node for the first item whose value equals the text;
         * returns null when no item matches.
         */
        private TreeItem<String> search(final TreeItem<String> currentNode, final String valueToSearch) {
            TreeItem<String> result = null;

            if (currentNode.getValue().equals(valueToSearch)) {
                result = currentNode;
            } else if (!currentNode.isLeaf()) {
                for (TreeItem<String> child : currentNode.getChildren()) {
                    result = search(child, valueToSearch);
                    if (result != null) {
                        break;
                    }
                }
            }
            return result;
        }

        @Override // remember the item so drag and drop can look it up in the tree
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            this.item = item;
            setText(item);

        }

    }

    /**
     * Runs the action on the FX thread and blocks the caller until it has finished; on the FX
     * thread itself it runs at once to avoid waiting on the thread it would need.
     */
    public static void runAndWait(final Runnable action) {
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
                // The finally block counts down even if the action throws, so the waiting thread
                // always wakes; the exception itself stays on the FX thread and does not reach the
                // caller.
                action.run();
            } finally {
                doneLatch.countDown();
            }
        });

        try {
            // An interrupt ends the wait early, and the caller then returns while the action may
            // still be running.
            doneLatch.await();
        } catch (InterruptedException e) {
            // ignore exception
        }
    }

    /**
     * Counts up once per second for the given number of seconds, reporting "N s" and progress N of
     * seconds; with 0 seconds it ends at once, and it ends as succeeded even after a caught error,
     * so a pause dialog waiting on it still closes.
     */
    public Task waitTask(int seconds) {
        return new Task() {
            @Override
            protected Object call() {
                try {
                    int tempSec = 1;
                    updateMessage("0s");
                    updateProgress(0, seconds);
                    while (tempSec <= seconds) {
                        Thread.sleep(1000);
                        updateMessage(tempSec + " s");
                        updateProgress(tempSec, seconds);
                        tempSec++;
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

                return false;
            }
        };
    }

    /**
     * Returns the root's live children list, so changes made through it change the tree; a root
     * must exist.
     */
    public List getTestSteps(){
        return root.getChildren();
    }

    /**
     * Reloads the button and label texts from the main resource bundle for the default locale;
     * initialize also calls it directly with a new event.
     */
    @Subscribe
    public void changeLang(ChangeLanguageEvent event) {

        ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");
        btnNewTestPlan.setText(bundle.getString("new"));
        btnLoadTestPlan.setText(bundle.getString("load"));
        btnSaveTestPlan.setText(bundle.getString("save"));
        lblUnitHeaders.setText(bundle.getString("unitHeaders"));

    }

}
