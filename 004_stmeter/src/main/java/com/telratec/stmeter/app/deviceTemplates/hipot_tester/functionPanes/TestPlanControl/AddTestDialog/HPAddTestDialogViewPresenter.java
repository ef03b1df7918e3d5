/*
 * Builds and edits the steps of a test plan through a modal dialog with five tabs: device test,
 * pause, protocol field, barcode scan and output filename. Each tab's add button reads its
 * controls into a step object. In add mode it passes the new step to the test plan presenter's
 * addTableValueForStep. In edit mode it updates stepToEdit and calls addEditedStep, then resets
 * editMode. openInWindow must run before any add or cancel button is used, because closeWithEvent
 * closes the stored stage. setEditStep and setEditMode prepare an edit beforehand. Label texts
 * come from a resource bundle, both at initialisation and on every ChangeLanguageEvent posted to
 * the shared EventBus.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog;

import com.github.plushaze.traynotification.animations.Animations;
import com.github.plushaze.traynotification.notification.Notifications;
import com.github.plushaze.traynotification.notification.TrayNotification;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.ChannelSelect.HPChannelSelectPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.ChannelSelect.HPChannelSelectView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.HPTestPlanControlView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.HPTestPlanControlViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPFilename;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestOnDeviceStep;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestPause;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestProtocolAttribut;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestScanBarCode;
import com.telratec.stmeter.events.ChangeLanguageEvent;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import javax.inject.Inject;

public class HPAddTestDialogViewPresenter implements Initializable {

    //<editor-fold desc="Containers/Other">

    @FXML
    Button btnCancel1;
    @FXML
    Button btnCancel2;
    @FXML
    Button btnCancel3;
    @FXML
    Button btnCancel4;
    @FXML
    TabPane tabPane;
    @FXML
    Tab tabDeviceTest;
    @FXML
    Tab tabPause;
    @FXML
    Tab tabProtocolField;
    @FXML
    Tab tabBarcode;
    @FXML
    Tab tabFilename;


    //</editor-fold>

    //<editor-fold desc="TestOnDevice">
    @FXML
    Button btnAddDeviceTest;
    @FXML
    ComboBox<String> cmbFunctionDT;
    @FXML
    TextField txtNameDT;
    @FXML
    ChoiceBox chbFrequencyDT;
    @FXML
    Label lblFrequencyDT;
    @FXML
    Label lblFrequencyDTUnit;
    @FXML
    Label lblLowLimitUnitDT;
    @FXML
    Label lblHighLimitUnitDT;
    @FXML
    Spinner spHighLimitDT;
    @FXML
    Spinner spLowLimitDT;
    @FXML
    Spinner spTimeDT;
    @FXML
    Spinner spRiseDT;
    @FXML
    Spinner spFallDT;
    @FXML
    Spinner spVoltDT;
    @FXML
    CheckBox chbRepeatDT;
    @FXML
    Label lblFunctionDT;
    @FXML
    Label lblTimeDT;
    @FXML
    Label lblRiseDT;
    @FXML
    Label lblFallDT;
    @FXML
    Label lblVoltageDT;
    @FXML
    Label lblHighLimitDT;
    @FXML
    Label lblLowLimitDT;
    @FXML
    Label lblRepeatDT;
    @FXML
    Button btnChannels;

    /**
     * Channel assignment sent only with device-test steps on the device-name branch; setChannels
     * replaces this default string.
     */
    private String channels = "CH1=LOW,CH2=LOW,CH3=LOW,CH4=LOW,CH5=LOW,CH6=LOW,CH7=LOW,CH8=LOW";

    //</editor-fold>

    //<editor-fold desc="TestProtocolField">
    @FXML
    TextField txtNamePF;
    @FXML
    CheckBox chbStandardValPF;
    @FXML
    TextField txtStandardValPF;
    @FXML
    Label lblStandardValPF;
    @FXML
    Button btnAddProtField;
    @FXML
    Label lblUseDefValPF;
    //</editor-fold>

    //<editor-fold desc="TestScanBarcode">
    @FXML
    TextField txtNameBC;
    @FXML
    TextField txtStepNameBC;
    @FXML
    TableView tblFieldsBC;
    @FXML
    Spinner spStartIndexBC;
    @FXML
    Spinner spStopIndexBC;
    @FXML
    Button btnAddFieldBC;
    @FXML
    TableColumn colName;
    @FXML
    TableColumn colStartIndex;
    @FXML
    TableColumn colStopIndex;
    @FXML
    Button btnAddBarcode;
    @FXML
    Button btnRemoveField;
    //</editor-fold>

    //<editor-fold desc="TestPause">
    @FXML
    TextField txtNameTPP;
    @FXML
    CheckBox chbContinueTPP;
    @FXML
    Spinner spContinueAfterTPP;
    @FXML
    Label lblContinueAfterTPP;
    @FXML
    Label lblContiueAfterUnitTTP;
    @FXML
    Button btnAddPause;
    @FXML
    Label lblContOnConfTTP;
    //</editor-fold>

    //<editor-fold desc="Filename">
    @FXML
    ComboBox cmbGenModeFN;
    @FXML
    ComboBox  cmbProtocolFieldFN;
    @FXML
    ComboBox cmbBarcodeFN;
    @FXML
    TextField txtPrefixFN;
    @FXML
    Spinner spNumberFN;
    @FXML
    Spinner spNumberIncFN;
    @FXML
    Button btnAddFilename;
    @FXML
    Button btnCancel5;
    @FXML
    Label lblGenFilenameFN;
    @FXML
    Label lblStartNoFN;
    @FXML
    Label lblNoIncrFN;

    //</editor-fold>

    //<editor-fold desc="Variables">
    Stage stage;
    /**
     * Used only to build the prompt text of the device-test name field.
     */
    int nrOfSteps = 0;

    /**
     * When true, every add button updates stepToEdit instead of creating a new step. The button
     * resets it after the update, and the window's close-request handler resets it on any close.
     */
    boolean editMode = false;
    /**
     * Each tab's edit branch casts this to its own step type, so it must match the tab that
     * setEditStep enabled.
     */
    TreeItem stepToEdit;

    @Inject
    EventBus eventBus;

    @Inject
    HPTestPlanControlView hpTestPlanControlView;
    /**
     * Taken from the injected view in initialize; every add handler sends its steps here.
     */
    HPTestPlanControlViewPresenter hpTestPlanControlViewPresenter;

    @Inject
    HPChannelSelectView channelSelectView;
    HPChannelSelectPresenter channelSelectPresenter;

    @Inject
    HPAddTestDialogView hpAddTestDialogView;

    /**
     * Created once and reused by every openInWindow call. A JavaFX root node can be the root of
     * only one Scene, so a new Scene around the same view each time would fail.
     */
    private Scene scene;

    //</editor-fold>

    //<editor-fold desc="Methods">
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Registration lets changeLang receive ChangeLanguageEvent posts from the rest of the
        // application.
        eventBus.register(this);

        // Both presenters are resolved from their views here because the button handlers wired
        // below call them later.
        hpTestPlanControlViewPresenter = (HPTestPlanControlViewPresenter) hpTestPlanControlView.getPresenter();
        channelSelectPresenter = (HPChannelSelectPresenter) channelSelectView.getPresenter();

        // init Containers
        initDeviceTest();
        initProtocolField();
        initBarcode();
        initTestPlanPause();
        initFilename();

        //init Buttons
        btnCancel1.setOnAction(event -> {
            closeWithEvent();
        });
        btnCancel2.setOnAction(event -> {
            closeWithEvent();
        });
        btnCancel3.setOnAction(event -> {
            closeWithEvent();
        });
        btnCancel4.setOnAction(event -> {
            closeWithEvent();
        });
        btnCancel5.setOnAction(event -> {
            closeWithEvent();
        });

        // Applies the localized texts once at start-up; changeLang never reads the event's
        // contents.
        changeLang(new ChangeLanguageEvent());
    }

    /**
     * Wires the device-test tab: function choice, numeric spinners, frequency choice, the channel
     * button and the add button that turns them into a device step.
     */
    public void initDeviceTest() {
        cmbFunctionDT.setItems(FXCollections.observableArrayList(FunctionUtils.getFunctions()));
        cmbFunctionDT.setOnAction(event -> {
            // getUnits returns the high-limit unit at index 0 and the low-limit unit at index 1;
            // these labels are later appended to the limit values.
            lblHighLimitUnitDT.setText(FunctionUtils.getUnits(cmbFunctionDT.getValue(), false)[0]);
            lblLowLimitUnitDT.setText(FunctionUtils.getUnits(cmbFunctionDT.getValue(), false)[1]);

            // The frequency choice and its labels are shown only for the "AC" function.
            if(!cmbFunctionDT.getValue().equals("AC")) {
                chbFrequencyDT.setVisible(false);
                lblFrequencyDT.setVisible(false);
                lblFrequencyDTUnit.setVisible(false);
            } else {
                chbFrequencyDT.setVisible(true);
                lblFrequencyDT.setVisible(true);
                lblFrequencyDTUnit.setVisible(true);
            }
        });
        // Selecting the first function and firing an ActionEvent runs the handler above once. The
        // unit labels and frequency visibility are therefore set before the user touches the combo
        // box.
        cmbFunctionDT.getSelectionModel().select(0);
        cmbFunctionDT.fireEvent(new ActionEvent());

        btnAddDeviceTest.setOnAction(event -> {
            // Add mode builds a new step; edit mode overwrites the fields of the step chosen
            // through setEditStep.
            if (!editMode) {
                HPTestOnDeviceStep testStep;
                // Only this device-name branch passes the channels string; the other branch uses
                // the constructor without channels.
                if (hpTestPlanControlViewPresenter.getDeviceName().contains("ST9201S")) {
                    // An empty name falls back to the prompt text set by setNrOfSteps, e.g. "Step
                    // 3". Values come from the spinners' editor text, not their committed values,
                    // and get a unit suffix: editor text "5" becomes "5 s", and frequency "50"
                    // becomes "50 Hz".
                    testStep = new HPTestOnDeviceStep(!txtNameDT.getText().isEmpty() ? txtNameDT.getText() : txtNameDT.getPromptText(),
                            cmbFunctionDT.getValue(),
                            spTimeDT.getEditor().getText() + " s",
                            spRiseDT.getEditor().getText() + " s",
                            spFallDT.getEditor().getText() + " s",
                            spVoltDT.getEditor().getText() + " V",
                            spHighLimitDT.getEditor().getText() + " " + lblHighLimitUnitDT.getText(),
                            spLowLimitDT.getEditor().getText() + " " + lblLowLimitUnitDT.getText(),
                            chbFrequencyDT.getValue() +" Hz", chbRepeatDT.isSelected(), channels);
                } else {
                    testStep = new HPTestOnDeviceStep(!txtNameDT.getText().isEmpty() ? txtNameDT.getText() : txtNameDT.getPromptText(),
                            cmbFunctionDT.getValue(),
                            spTimeDT.getEditor().getText() + " s",
                            spRiseDT.getEditor().getText() + " s",
                            spFallDT.getEditor().getText() + " s",
                            spVoltDT.getEditor().getText() + " V",
                            spHighLimitDT.getEditor().getText() + " " + lblHighLimitUnitDT.getText(),
                            spLowLimitDT.getEditor().getText() + " " + lblLowLimitUnitDT.getText(),
                            chbFrequencyDT.getValue() +" Hz", chbRepeatDT.isSelected());
                }
                hpTestPlanControlViewPresenter.addTableValueForStep(testStep);
            } else {
                // Assumes setEditStep was given an HPTestOnDeviceStep; any other step type would
                // fail this cast.
                HPTestOnDeviceStep testOnDeviceStep = (HPTestOnDeviceStep) stepToEdit;
                if (hpTestPlanControlViewPresenter.getDeviceName().contains("ST9201S")) {
                    testOnDeviceStep.setItems(!txtNameDT.getText().isEmpty() ? txtNameDT.getText() : txtNameDT.getPromptText(),
                            cmbFunctionDT.getValue(),
                            spTimeDT.getEditor().getText() + " s",
                            spRiseDT.getEditor().getText() + " s",
                            spFallDT.getEditor().getText() + " s",
                            spVoltDT.getEditor().getText() + " V",
                            spHighLimitDT.getEditor().getText() + " " + lblHighLimitUnitDT.getText(),
                            spLowLimitDT.getEditor().getText() + " " + lblLowLimitUnitDT.getText(),
                            chbFrequencyDT.getValue() +" Hz", chbRepeatDT.isSelected(), channels
                    );
                } else {
                    testOnDeviceStep.setItems(!txtNameDT.getText().isEmpty() ? txtNameDT.getText() : txtNameDT.getPromptText(),
                            cmbFunctionDT.getValue(),
                            spTimeDT.getEditor().getText() + " s",
                            spRiseDT.getEditor().getText() + " s",
                            spFallDT.getEditor().getText() + " s",
                            spVoltDT.getEditor().getText() + " V",
                            spHighLimitDT.getEditor().getText() + " " + lblHighLimitUnitDT.getText(),
                            spLowLimitDT.getEditor().getText() + " " + lblLowLimitUnitDT.getText(),
                            chbFrequencyDT.getValue() +" Hz", chbRepeatDT.isSelected()
                    );
                }
                // The presenter receives the same object that was changed in place.
                hpTestPlanControlViewPresenter.addEditedStep(stepToEdit);
                editMode = false;
            }
            // Runs in both modes, so the dialog closes after every successful add or update.
            closeWithEvent();
        });

        // The limit spinners are effectively unbounded with step 0.1, starting at 1 for high and 0
        // for low. Voltage runs from 50 to 5000 in steps of 50, time from 1 to 300 starting at 5,
        // and rise and fall from 0 to 300 starting at 0.
        spHighLimitDT.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 1, 0.1));
        // Each listener swaps commas for dots in the editor text, e.g. "0,5" becomes "0.5". This
        // keeps the decimal form that setEditStep's digit-dot-minus filter keeps when the step is
        // reopened.
        spHighLimitDT.getEditor().textProperty().addListener((observable, oldValue, newValue) -> spHighLimitDT.getEditor().setText(spHighLimitDT.getEditor().getText().replaceAll(",", ".")));
        spLowLimitDT.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0, 0.1));
        spLowLimitDT.getEditor().textProperty().addListener((observable, oldValue, newValue) -> spLowLimitDT.getEditor().setText(spLowLimitDT.getEditor().getText().replaceAll(",", ".")));
        spVoltDT.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(50, 5000, 50, 50));
        spVoltDT.getEditor().textProperty().addListener((observable, oldValue, newValue) -> spVoltDT.getEditor().setText(spVoltDT.getEditor().getText().replaceAll(",", ".")));
        spTimeDT.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(1, 300, 5, 1));
        spTimeDT.getEditor().textProperty().addListener((observable, oldValue, newValue) -> spTimeDT.getEditor().setText(spTimeDT.getEditor().getText().replaceAll(",", ".")));
        spRiseDT.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 300, 0, 1));
        spRiseDT.getEditor().textProperty().addListener((observable, oldValue, newValue) -> spRiseDT.getEditor().setText(spRiseDT.getEditor().getText().replaceAll(",", ".")));
        spFallDT.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 300, 0, 1));
        spFallDT.getEditor().textProperty().addListener((observable, oldValue, newValue) -> spFallDT.getEditor().setText(spFallDT.getEditor().getText().replaceAll(",", ".")));

        // The chosen frequency is later stored with " Hz" appended; 50 is preselected.
        chbFrequencyDT.getItems().addAll("50", "60");
        chbFrequencyDT.getSelectionModel().select(0);

        // The channel dialog opens first, then receives the step being edited and the current mode
        // so it can apply its selection to that step.
        btnChannels.setOnAction(event -> {
            channelSelectPresenter.openInWindow();
            channelSelectPresenter.setEditStep(stepToEdit);
            channelSelectPresenter.setEditMode(editMode);
        });
    }

    /**
     * Wires the pause tab, whose step either waits a number of seconds or waits for confirmation.
     */
    public void initTestPlanPause() {
        // Wait time starts at 5 with no practical upper bound and a minimum of 1.
        spContinueAfterTPP.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(1, Double.MAX_VALUE, 5, 1));
        // Ticking continue-on-confirm disables the wait-time spinner and its labels, because that
        // time is ignored when the box is ticked.
        chbContinueTPP.selectedProperty().addListener((observable, oldValue, newValue) -> {
            spContinueAfterTPP.setDisable(newValue);
            lblContinueAfterTPP.setDisable(newValue);
            lblContiueAfterUnitTTP.setDisable(newValue);
        });

        btnAddPause.setOnAction(event -> {
            if (!editMode) {
                // An empty name falls back to the prompt text. When continue-on-confirm is ticked,
                // the wait time is stored as an empty string instead of the spinner text.
                HPTestPause pause = new HPTestPause(txtNameTPP.getText().isEmpty() ? txtNameTPP.getPromptText() : txtNameTPP.getText(), chbContinueTPP.isSelected() ? "" : spContinueAfterTPP.getEditor().getText());
                hpTestPlanControlViewPresenter.addTableValueForStep(pause);
            } else {
                // The cast requires that setEditStep was called with an HPTestPause.
                HPTestPause hpTestPause = (HPTestPause) stepToEdit;
                hpTestPause.setItems(txtNameTPP.getText().isEmpty() ? txtNameTPP.getPromptText() : txtNameTPP.getText(), chbContinueTPP.isSelected() ? "" : spContinueAfterTPP.getEditor().getText());
                hpTestPlanControlViewPresenter.addEditedStep(hpTestPause);
                editMode = false;
            }
            closeWithEvent();
        });
    }

    /**
     * Wires the protocol-field tab: a named field with an optional default value.
     */
    public void initProtocolField() {
        // The default-value field is editable only while its checkbox is ticked.
        chbStandardValPF.selectedProperty().addListener((observable, oldValue, newValue) -> {
            txtStandardValPF.setDisable(!newValue);
            lblStandardValPF.setDisable(!newValue);
        });
        btnAddProtField.setOnAction(event -> {
            if (!editMode) {
                // Unlike the other tabs, the name has no prompt-text fallback. The default value
                // becomes an empty string when the checkbox is unticked.
                HPTestProtocolAttribut protocolAttribut = new HPTestProtocolAttribut(txtNamePF.getText(), chbStandardValPF.isSelected() ? txtStandardValPF.getText() : "");
                hpTestPlanControlViewPresenter.addTableValueForStep(protocolAttribut);
            } else {
                // The cast requires that setEditStep was called with an HPTestProtocolAttribut.
                HPTestProtocolAttribut testProtocolAttribut = (HPTestProtocolAttribut) stepToEdit;
                testProtocolAttribut.setItems(txtNamePF.getText(), chbStandardValPF.isSelected() ? txtStandardValPF.getText() : "");
                hpTestPlanControlViewPresenter.addEditedStep(stepToEdit);

                editMode = false;
                editMode = false;
            }
            closeWithEvent();
        });
    }

    /**
     * Wires the barcode tab. The user builds a table of named index ranges, and the add button
     * wraps the table's rows into a barcode-scan step.
     */
    public void initBarcode() {
        // PropertyValueFactory looks up the "name", "startIndex" and "stopIndex" properties on
        // each HPBarcodeField row.
        colName.setCellValueFactory(new PropertyValueFactory<>("name"));
        colStartIndex.setCellValueFactory(new PropertyValueFactory<>("startIndex"));
        colStopIndex.setCellValueFactory(new PropertyValueFactory<>("stopIndex"));

        // Start index begins at 0 and stop index at 5, with a minimum of 1; neither spinner has an
        // upper bound.
        spStartIndexBC.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, Integer.MAX_VALUE, 0, 1));
        spStopIndexBC.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, Integer.MAX_VALUE, 5, 1));
        btnAddFieldBC.setOnAction(event -> {
            // The row takes the typed name and the spinners' editor text, and the name field is
            // then cleared for the next field.
            tblFieldsBC.getItems().add(new HPBarcodeField(txtNameBC.getText(), spStartIndexBC.getEditor().getText(), spStopIndexBC.getEditor().getText()));
            txtNameBC.setText("");
            // Advances the range so the next field starts where this one stopped. Both lines read
            // the stop spinner's committed value, which the editor change has not yet altered.
            // With 0–5 just added, start becomes 5 and stop becomes 6.
            spStartIndexBC.getEditor().setText(String.valueOf(Integer.parseInt(spStopIndexBC.getValue().toString())));
            spStopIndexBC.getEditor().setText(String.valueOf(Integer.parseInt(spStopIndexBC.getValue().toString()) + 1));
            // Firing ActionEvent on each editor makes the spinner commit the new text as its
            // value, so the next click reads 5 and 6.
            spStartIndexBC.getEditor().fireEvent(new ActionEvent());
            spStopIndexBC.getEditor().fireEvent(new ActionEvent());
        });

        btnAddBarcode.setOnAction(event -> {
            if (!editMode) {
                // The step receives the table's own item list as its fields.
                HPTestScanBarCode barcodeStep = new HPTestScanBarCode(txtStepNameBC.getText(), tblFieldsBC.getItems());
                hpTestPlanControlViewPresenter.addTableValueForStep(barcodeStep);
            } else {
                ((HPTestScanBarCode) stepToEdit).setFields(tblFieldsBC.getItems());
                // The step's tree-item value holds its display name, so renaming is done by
                // setting that value.
                stepToEdit.setValue(txtStepNameBC.getText());
                hpTestPlanControlViewPresenter.addEditedStep(stepToEdit);
                editMode = false;
            }
            closeWithEvent();
        });

        // The trash icon is read from the classpath; a missing resource would fail when the Image
        // is created.
        btnRemoveField.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/trash.png"))));
        btnRemoveField.setOnAction(event -> {
            // getSelectedIndex is -1 when no row is selected, so the guard makes the button do
            // nothing in that case.
            int selectedIndex = tblFieldsBC.getSelectionModel().getSelectedIndex();
            if (selectedIndex >= 0) {
                tblFieldsBC.getItems().remove(selectedIndex);
            }
        });
    }

    /**
     * Wires the filename tab. A generation mode decides which inputs apply, and the add button
     * builds an HPFilename from them.
     */
    public void initFilename() {
        // The order of these mode strings matters: setEditStep selects them by index 0 to 4.
        cmbGenModeFN.getItems().addAll("Date", "Prefix", "Prefix + Number", "Barcode", "Protocol Field");
        // Each mode enables only the inputs it uses. "Prefix" enables only the prefix field;
        // "Prefix + Number" also enables the number and increment spinners.
        cmbGenModeFN.setOnAction(event -> {
            if(cmbGenModeFN.getValue().equals("Date")){
                txtPrefixFN.setDisable(true);
                spNumberFN.setDisable(true);
                spNumberIncFN.setDisable(true);
                cmbProtocolFieldFN.setDisable(true);
                cmbBarcodeFN.setDisable(true);
            } else if(cmbGenModeFN.getValue().equals("Prefix")){
                txtPrefixFN.setDisable(false);
                spNumberFN.setDisable(true);
                spNumberIncFN.setDisable(true);
                cmbProtocolFieldFN.setDisable(true);
                cmbBarcodeFN.setDisable(true);
            } else if(cmbGenModeFN.getValue().equals("Prefix + Number")){
                txtPrefixFN.setDisable(false);
                spNumberFN.setDisable(false);
                spNumberIncFN.setDisable(false);
                cmbProtocolFieldFN.setDisable(true);
                cmbBarcodeFN.setDisable(true);
            } else if(cmbGenModeFN.getValue().equals("Barcode")){
                txtPrefixFN.setDisable(true);
                spNumberFN.setDisable(true);
                spNumberIncFN.setDisable(true);
                cmbProtocolFieldFN.setDisable(true);
                cmbBarcodeFN.setDisable(false);
            } else if(cmbGenModeFN.getValue().equals("Protocol Field")){
                txtPrefixFN.setDisable(true);
                spNumberFN.setDisable(true);
                spNumberIncFN.setDisable(true);
                cmbBarcodeFN.setDisable(true);
                cmbProtocolFieldFN.setDisable(false);
            }
            // On every mode change, both step pickers are refilled from the current test plan.
            // Only barcode and protocol-field steps already in the plan can be chosen.
            cmbBarcodeFN.getItems().clear();
            cmbProtocolFieldFN.getItems().clear();
            for(Object item : hpTestPlanControlViewPresenter.getTestSteps()) {
                if(item instanceof HPTestScanBarCode) {
                    cmbBarcodeFN.getItems().add(item);
                } else if(item instanceof HPTestProtocolAttribut) {
                    cmbProtocolFieldFN.getItems().add(item);
                }
            }
        });

        // Start number and increment both start at 1 and cannot go below 1.
        spNumberFN.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, Integer.MAX_VALUE, 1, 1));
        spNumberIncFN.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, Integer.MAX_VALUE, 1, 1));
        btnAddFilename.setOnAction(event -> {
            // With no mode chosen, the button does nothing and the dialog stays open.
            if (cmbGenModeFN.getValue() == null) {
                return;
            }
            if(!editMode) {
                // Date uses only the mode; both Prefix modes pass prefix, start number and
                // increment; Barcode and Protocol Field pass the chosen step. Integer.parseInt
                // throws NumberFormatException if a number editor holds non-numeric text.
                HPFilename filename = null;
                if (cmbGenModeFN.getValue().equals("Date")) {
                    filename = new HPFilename(cmbGenModeFN.getValue().toString());
                } else if (cmbGenModeFN.getValue().equals("Prefix") || cmbGenModeFN.getValue().equals("Prefix + Number")) {
                    filename = new HPFilename(cmbGenModeFN.getValue().toString(), txtPrefixFN.getText(), Integer.parseInt(spNumberFN.getEditor().getText()), Integer.parseInt(spNumberIncFN.getEditor().getText()));
                } else if (cmbGenModeFN.getValue().equals("Barcode")) {
                    filename = new HPFilename(cmbGenModeFN.getValue().toString(), (HPTestScanBarCode) cmbBarcodeFN.getValue());
                } else if (cmbGenModeFN.getValue().equals("Protocol Field")) {
                    filename = new HPFilename(cmbGenModeFN.getValue().toString(), (HPTestProtocolAttribut) cmbProtocolFieldFN.getValue());
                }
                hpTestPlanControlViewPresenter.addTableValueForStep(filename);
            } else {
                // Editing a filename does not change the old object in place. The presenter's
                // removeFromTestPlan drops the old step and a freshly built one is added.
                hpTestPlanControlViewPresenter.removeFromTestPlan();
                HPFilename filename = null;
                if (cmbGenModeFN.getValue().equals("Date")) {
                    filename = new HPFilename(cmbGenModeFN.getValue().toString());
                } else if (cmbGenModeFN.getValue().equals("Prefix") || cmbGenModeFN.getValue().equals("Prefix + Number")) {
                    filename = new HPFilename(cmbGenModeFN.getValue().toString(), txtPrefixFN.getText(), Integer.parseInt(spNumberFN.getEditor().getText()), Integer.parseInt(spNumberIncFN.getEditor().getText()));
                } else if (cmbGenModeFN.getValue().equals("Barcode")) {
                    filename = new HPFilename(cmbGenModeFN.getValue().toString(), (HPTestScanBarCode) cmbBarcodeFN.getValue());
                } else if (cmbGenModeFN.getValue().equals("Protocol Field")) {
                    filename = new HPFilename(cmbGenModeFN.getValue().toString(), (HPTestProtocolAttribut) cmbProtocolFieldFN.getValue());
                }
                hpTestPlanControlViewPresenter.addTableValueForStep(filename);

                editMode = false;
            }
            closeWithEvent();
        });
    }
    
    /**
     * Sets the default step name shown as the device-test prompt, e.g. 4 gives "Step 4", which the
     * add button uses when the name is left empty.
     */
    public void setNrOfSteps(int nr) {
        nrOfSteps = nr;
        txtNameDT.setPromptText("Step " + nrOfSteps);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Opens the dialog in a new application-modal, non-resizable stage each time, reusing the
     * cached scene. The channel button is shown only when the device name contains the model
     * substring checked here. The new stage is stored for closeWithEvent and also returned to the
     * caller.
     */
    public Stage openInWindow(int nrOfSteps) {
        btnChannels.setVisible(hpTestPlanControlViewPresenter.getDeviceName().contains("9201S"));
        setNrOfSteps(nrOfSteps);
        Stage stageMeasDisp = new Stage();
        if(scene == null) {
            scene = new Scene(hpAddTestDialogView.getView());
        }
        stageMeasDisp.setTitle("Add Test Step");
        stageMeasDisp.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/icon.png")));
        stageMeasDisp.setScene(scene);
        stageMeasDisp.setResizable(false);
        stageMeasDisp.initModality(Modality.APPLICATION_MODAL);
        stageMeasDisp.show();

        // Any close request, whether from the window frame or from closeWithEvent, drops edit mode
        // so the next opening starts in add mode.
        stageMeasDisp.setOnCloseRequest(event -> {
            editMode = false;
        });
        setStage(stageMeasDisp);
        return stageMeasDisp;
    }

    /**
     * Stage.close() alone does not fire WINDOW_CLOSE_REQUEST. Firing it first runs the handler set
     * in openInWindow, so editMode is reset on every button-driven close.
     */
    private void closeWithEvent() {
        stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
        stage.close();
    }

    //</editor-fold>

    //<editor-fold desc="EventBus">
    @Subscribe
    public void changeLang(ChangeLanguageEvent event){
        // The bundle is looked up again on each call with the current default locale, so the texts
        // follow a locale switch. A missing key throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");

        lblFunctionDT.setText(bundle.getString("function"));
        lblTimeDT.setText(bundle.getString("time"));
        lblRiseDT.setText(bundle.getString("rise"));
        lblFallDT.setText(bundle.getString("fall"));
        lblVoltageDT.setText(bundle.getString("volt"));
        lblHighLimitDT.setText(bundle.getString("highLimit"));
        lblLowLimitDT.setText(bundle.getString("lowLimit"));
        lblRepeatDT.setText(bundle.getString("repeat"));
        btnAddDeviceTest.setText(bundle.getString("add"));
        lblContOnConfTTP.setText(bundle.getString("continueConfirm"));
        lblContinueAfterTPP.setText(bundle.getString("continueAfter"));
        btnAddPause.setText(bundle.getString("add"));
        lblUseDefValPF.setText(bundle.getString("useDefVal"));
        lblStandardValPF.setText(bundle.getString("val"));
        btnAddProtField.setText(bundle.getString("add"));
        btnAddBarcode.setText(bundle.getString("add"));
        lblGenFilenameFN.setText(bundle.getString("genFilename"));
        lblStartNoFN.setText(bundle.getString("startNo"));
        lblNoIncrFN.setText(bundle.getString("noIncrement"));
        btnAddFilename.setText(bundle.getString("add"));
        btnCancel1.setText(bundle.getString("cancelBtn"));
        btnCancel2.setText(bundle.getString("cancelBtn"));
        btnCancel3.setText(bundle.getString("cancelBtn"));
        btnCancel4.setText(bundle.getString("cancelBtn"));
        btnCancel5.setText(bundle.getString("cancelBtn"));
        btnChannels.setText(bundle.getString("selectChannels"));
    }
    //</editor-fold>

    public void setEditStep(TreeItem stepToEdit) {
        for(Tab tab: tabPane.getTabs()) {
            tab.setDisable(true);
        }

        this.stepToEdit = stepToEdit;
        if(stepToEdit instanceof HPFilename) {
            tabPane.getSelectionModel().select(tabFilename);
            tabFilename.setDisable(false);
            // Each mode string selects the index matching the order of cmbGenModeFN's items. The
            // value change fires the combo's action handler, which enables the inputs and refills
            // the step pickers before the saved barcode or protocol field is set.
            switch (((HPFilename) stepToEdit).mode){
                case "Date":
                    cmbGenModeFN.getSelectionModel().select(0);
                    break;
                case "Prefix":
                    cmbGenModeFN.getSelectionModel().select(1);
                    txtPrefixFN.setText(((HPFilename) stepToEdit).prefix);
                    break;
                case "Prefix + Number":
                    cmbGenModeFN.getSelectionModel().select(2);
                    txtPrefixFN.setText(((HPFilename) stepToEdit).prefix);
                    spNumberFN.getEditor().setText(String.valueOf(((HPFilename) stepToEdit).prefixNr));
                    spNumberIncFN.getEditor().setText(String.valueOf(((HPFilename) stepToEdit).prefixInc));
                    break;
                case "Barcode":
                    cmbGenModeFN.getSelectionModel().select(3);
                    cmbBarcodeFN.setValue(((HPFilename) stepToEdit).barcode);
                    break;
                case "Protocol Field":
                    cmbGenModeFN.getSelectionModel().select(4);
                    cmbProtocolFieldFN.setValue(((HPFilename) stepToEdit).attribute);
                    break;
            }
        } else if(stepToEdit instanceof HPTestOnDeviceStep) {
            tabPane.getSelectionModel().select(tabDeviceTest);
            tabDeviceTest.setDisable(false);
            txtNameDT.setText(stepToEdit.getValue().toString());
            // Stored values have the form "label: value unit". split(": ")[1] keeps "5 s", and the
            // regex then strips everything except digits, dots and minus, leaving "5". A value
            // missing ": " throws ArrayIndexOutOfBoundsException.
            cmbFunctionDT.setValue(((HPTestOnDeviceStep) stepToEdit).function.getValue().split(": ")[1]);
            spTimeDT.getEditor().setText(((HPTestOnDeviceStep) stepToEdit).time.getValue().split(": ")[1].replaceAll("[^0-9.-]", ""));
            spRiseDT.getEditor().setText(((HPTestOnDeviceStep) stepToEdit).rise.getValue().split(": ")[1].replaceAll("[^0-9.-]", ""));
            spFallDT.getEditor().setText(((HPTestOnDeviceStep) stepToEdit).fall.getValue().split(": ")[1].replaceAll("[^0-9.-]", ""));
            spVoltDT.getEditor().setText(((HPTestOnDeviceStep) stepToEdit).voltage.getValue().split(": ")[1].replaceAll("[^0-9.-]", ""));
            spHighLimitDT.getEditor().setText(((HPTestOnDeviceStep) stepToEdit).highLimit.getValue().split(": ")[1].replaceAll("[^0-9.-]", ""));
            spLowLimitDT.getEditor().setText(((HPTestOnDeviceStep) stepToEdit).lowLimit.getValue().split(": ")[1].replaceAll("[^0-9.-]", ""));
            // "60 Hz" reduces to "60", which matches one of the two frequency choices.
            chbFrequencyDT.setValue(((HPTestOnDeviceStep) stepToEdit).frequency.getValue().split(": ")[1].replaceAll("[^0-9.-]", ""));
            // Repeat is ticked only when the stored text after ": " is exactly "true".
            chbRepeatDT.setSelected(((HPTestOnDeviceStep) stepToEdit).repeat.getValue().split(": ")[1].equals("true"));
        } else if(stepToEdit instanceof HPTestPause) {
            tabPane.getSelectionModel().select(tabPause);
            tabPause.setDisable(false);
            txtNameTPP.setText(stepToEdit.getValue().toString());
            String continueAfter = ((HPTestPause) stepToEdit).continueAfter.getValue();
            // A null wait time is read as continue-on-confirm; otherwise the digits of the stored
            // time go back into the spinner editor.
            chbContinueTPP.setSelected(continueAfter == null);
            if (continueAfter != null) {
                spContinueAfterTPP.getEditor().setText(continueAfter.replaceAll("[^0-9.-]", ""));
            }
        } else if(stepToEdit instanceof HPTestProtocolAttribut) {
            tabPane.getSelectionModel().select(tabProtocolField);
            tabProtocolField.setDisable(false);
            txtNamePF.setText(stepToEdit.getValue().toString());
            // The default-value checkbox is ticked only for a non-null, non-empty value. Its
            // listener then enables or disables the text field to match.
            chbStandardValPF.setSelected(((HPTestProtocolAttribut) stepToEdit).standardVal != null && !((HPTestProtocolAttribut) stepToEdit).standardVal.toString().isEmpty());
            if(((HPTestProtocolAttribut) stepToEdit).standardVal != null) {
                txtStandardValPF.setText(((HPTestProtocolAttribut) stepToEdit).standardVal.toString());
            }
        } else if(stepToEdit instanceof HPTestScanBarCode) {
            tabPane.getSelectionModel().select(tabBarcode);
            tabBarcode.setDisable(false);
            txtStepNameBC.setText(stepToEdit.getValue().toString());
            // The table is cleared first so rows left from an earlier edit are not mixed in.
            tblFieldsBC.getItems().clear();
            for(TreeItem item: ((HPTestScanBarCode) stepToEdit).items) {
                // Each child item text must look like "name [start-stop]", e.g. "id [0-5]".
                // Splitting on " [" gives "id" and "0-5]", then on "-" gives "0" and "5" after
                // dropping "]". A missing part throws ArrayIndexOutOfBoundsException.
                String[] temp = item.getValue().toString().split(" \\[");
                String name = temp[0];
                String startIndex = temp[1].split("-")[0];
                String stopIndex = temp[1].split("-")[1].replace("]", "");
                tblFieldsBC.getItems().add(new HPBarcodeField(name, startIndex, stopIndex));
            }
        } else if(stepToEdit == null) {
            // The notice is queued with Platform.runLater, while the dialog is closed right away.
            Platform.runLater(() -> {
                TrayNotification tray = new TrayNotification();

                tray.setTray("Info", "Please select a step", Notifications.INFORMATION);
                tray.setAnimation(Animations.FADE);
                tray.showAndDismiss(Duration.seconds(3));
            });
            closeWithEvent();
        }
    }

    /**
     * Callers set this before or after setEditStep; the add buttons read it only when clicked.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Re-enables all tabs that setEditStep disabled. It does not clear editMode, stepToEdit or any
     * field contents.
     */
    public void resetToAddMode() {
        for(Tab tab: tabPane.getTabs()) {
            tab.setDisable(false);
        }
    }

    /**
     * Returns the channel string that is currently sent with device-test steps.
     */
    public String getChannels() {
        return channels;
    }

    /**
     * The new string is used as given by later device-test adds and edits on the channel branch.
     */
    public void setChannels(String channels) {
        this.channels = channels;
    }
}
