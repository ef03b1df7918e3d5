/*
 * Runs a tabbed dialog that creates or edits one test-plan step: a device measurement, a pause, a
 * protocol field, a barcode scan or a filename rule. Each tab's add button either builds a new
 * step and passes it to the test plan presenter's addTableValueForStep, or, when editMode is set,
 * writes the form values into stepToEdit and calls addEditedStep. Every button then closes the
 * window through closeWithEvent. For editing, callers use setEditStep to fill the form and lock
 * the other tabs, and setEditMode(true) so the add buttons update instead of create;
 * resetToAddMode unlocks the tabs again. Device step values are stored as text with units appended
 * and are parsed back from that text when edited.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.AddTestDialog;

import com.github.plushaze.traynotification.animations.Animations;
import com.github.plushaze.traynotification.notification.Notifications;
import com.github.plushaze.traynotification.notification.TrayNotification;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanControlViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.Filename;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestOnDeviceStep;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestPause;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestProtocolAttribut;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestScanBarCode;
import com.telratec.stmeter.events.ChangeLanguageEvent;
import com.telratec.stmeter.events.SetFirmwareEvent;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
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
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import javax.inject.Inject;

public class AddTestDialogViewPresenter implements Initializable {

    @FXML
    TabPane tabPane;

    @FXML
    Button btnCancel1;

    @FXML
    Button btnCancel2;

    @FXML
    Button btnCancel3;

    @FXML
    Button btnCancel4;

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

    @FXML
    Button btnAddDeviceTest;

    @FXML
    ComboBox<String> cmbFunctionDT;

    @FXML
    TextField txtNameDT;

    @FXML
    ComboBox<String> cmbSpeedDT;

    @FXML
    Spinner spFrequencyDT;

    @FXML
    Label lblLowLimitUnitDT;

    @FXML
    Label lblHighLimitUnitDT;

    @FXML
    ChoiceBox<String> chbLowLimitUnitDT;

    @FXML
    ChoiceBox<String> chbHighLimitUnitDT;

    @FXML
    Spinner spHighLimitDT;

    @FXML
    Spinner spLowLimitDT;

    @FXML
    Spinner spTimeDT;

    @FXML
    CheckBox chbSwapDT;

    @FXML
    CheckBox chbRepeatDT;

    @FXML
    Label lblNameDT;

    @FXML
    Label lblFunctionDT;

    @FXML
    Label lblSwapDT;

    @FXML
    Label lblTimeDT;

    @FXML
    Label lblHighLimitDT;

    @FXML
    Label lblLowLimitDT;

    @FXML
    Label lblFrqDT;

    @FXML
    Label lblSpeedDT;

    @FXML
    Label lblRepeatDT;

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

    @FXML
    TextField txtStepNameBC;

    @FXML
    TextField txtNameBC;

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

    @FXML
    ComboBox cmbGenModeFN;

    @FXML
    ComboBox cmbProtocolFieldFN;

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

    /**
     * Set through setStage and used by closeWithEvent, so it must be set before any button of the
     * dialog is pressed.
     */
    Stage stage;

    /**
     * Only used to build the "Step n" prompt that becomes the device step name when the name field
     * is left empty.
     */
    int nrOfSteps = 0;

    /**
     * Chooses between creating a step and updating stepToEdit in every add handler; each update
     * path sets it back to false.
     */
    boolean editMode = false;

    /**
     * Cast to the step type of the tab whose add button is pressed, so it must match the tab that
     * setEditStep left enabled.
     */
    TreeItem stepToEdit;



    @Inject
    EventBus eventBus;

    @Inject
    TestPlanControlView testPlanControlView;

    /**
     * Receives every created or edited step; the filename tab also reads its current steps to fill
     * the barcode and protocol-field choices.
     */
    TestPlanControlViewPresenter testPlanControlViewPresenter;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Registration lets changeLang and deviceChanged receive language and firmware events from
        // the shared bus.
        this.eventBus.register(this);


        // The presenter is taken from the injected view here, before the init methods, because
        // their handlers call it.
        this.testPlanControlViewPresenter = (TestPlanControlViewPresenter) testPlanControlView.getPresenter();

        // Each init method sets up one tab's controls and installs that tab's add handler.
        initDeviceTest();
        initProtocolField();
        initBarcode();
        initTestPlanPause();
        initFilename();

        // All five cancel buttons close the dialog the same way as the add buttons, so
        // close-request listeners run in both cases.
        btnCancel1.setOnAction(t -> {
            closeWithEvent();
        });

        btnCancel2.setOnAction(t -> {
            closeWithEvent();
        });

        btnCancel3.setOnAction(t -> {
            closeWithEvent();
        });

        btnCancel4.setOnAction(t -> {
            closeWithEvent();
        });

        btnCancel5.setOnAction(t -> {
            closeWithEvent();
        });

        // Applies the current language texts once at start; changeLang ignores its event argument,
        // so an empty event is enough.
        changeLang(new ChangeLanguageEvent());
    }

    public void initDeviceTest() {
        cmbFunctionDT.setItems(FXCollections.observableArrayList(FunctionUtils.getFunctions()));

        // Picks the unit for both limit labels from the function's command string: index 1 of the
        // units array when swap is checked, otherwise index 0. Swap is disabled for the "dcr"
        // function.
        cmbFunctionDT.setOnAction(event -> {
            lblHighLimitUnitDT.setText(FunctionUtils.getUnits(FunctionUtils.getFunctionCommandString(cmbFunctionDT.getValue()))[chbSwapDT.isSelected() ? 1 : 0]);
            lblLowLimitUnitDT.setText(FunctionUtils.getUnits(FunctionUtils.getFunctionCommandString(cmbFunctionDT.getValue()))[chbSwapDT.isSelected() ? 1 : 0]);

            if(FunctionUtils.getFunctionCommandString(cmbFunctionDT.getValue()).equals("dcr")) {
                chbSwapDT.setDisable(true);
            } else {
                chbSwapDT.setDisable(false);
            }
        });

        // Firing the handler once after selecting the first function makes the unit labels and the
        // swap state match that function before any user input.
        cmbFunctionDT.getSelectionModel().select(0);
        cmbFunctionDT.fireEvent(new ActionEvent());

        // Toggling swap reruns the function handler so the unit labels switch between index 0 and
        // index 1.
        chbSwapDT.setOnAction(event -> cmbFunctionDT.fireEvent(new ActionEvent()));

        // Values are read from the spinner editors' text, commas become dots, and units are
        // appended. For example, a time of "2,5" becomes "2.5 s", and a high limit of "1,5" with
        // prefix "k" becomes "1.5 k" followed by the unit label text. An empty name falls back to
        // the "Step n" prompt.
        btnAddDeviceTest.setOnAction(t -> {
            if(!editMode) {
                TestOnDeviceStep testStep = new TestOnDeviceStep(
                        !txtNameDT.getText().isEmpty()?txtNameDT.getText():txtNameDT.getPromptText(),
                        cmbFunctionDT.getValue(),
                        chbSwapDT.isSelected(),
                        spTimeDT.getEditor().getText().replaceAll(",", ".") + " s",
                        spHighLimitDT.getEditor().getText().replaceAll(",", ".") + " " + chbHighLimitUnitDT.getValue() + lblHighLimitUnitDT.getText(),
                        spLowLimitDT.getEditor().getText().replaceAll(",", ".") + " " + chbLowLimitUnitDT.getValue() + lblLowLimitUnitDT.getText(),
                        spFrequencyDT.getEditor().getText().replaceAll(",", ".") + " kHz",
                        cmbSpeedDT.getValue(),
                        chbRepeatDT.isSelected());
                testPlanControlViewPresenter.addTableValueForStep(testStep);
            } else {
                // The cast succeeds only for a device step, which setEditStep ensures by leaving
                // only the device tab enabled.
                TestOnDeviceStep testOnDeviceStep = (TestOnDeviceStep) stepToEdit;
                testOnDeviceStep.setItems(
                        !txtNameDT.getText().isEmpty()?txtNameDT.getText():txtNameDT.getPromptText(),
                        cmbFunctionDT.getValue(),
                        chbSwapDT.isSelected(),
                        spTimeDT.getEditor().getText().replaceAll(",", ".") + " s",
                        spHighLimitDT.getEditor().getText().replaceAll(",", ".") + " " + chbHighLimitUnitDT.getValue() + lblHighLimitUnitDT.getText(),
                        spLowLimitDT.getEditor().getText().replaceAll(",", ".") + " " + chbLowLimitUnitDT.getValue() + lblLowLimitUnitDT.getText(),
                        spFrequencyDT.getEditor().getText().replaceAll(",", ".") + " kHz",
                        cmbSpeedDT.getValue(),
                        chbRepeatDT.isSelected()
                );

                // The same tree item, now updated in place, is handed back to the test plan
                // presenter.
                testPlanControlViewPresenter.addEditedStep(stepToEdit);

                editMode = false;
            }
            closeWithEvent();
        });


        // Index 2 selects "SLOW" as the default speed.
        cmbSpeedDT.getItems().addAll(new String[] {"FAST", "MED", "SLOW"});
        cmbSpeedDT.getSelectionModel().select(2);

        // Frequency ranges from 0.02 to 300, starts at 1 and steps by 0.1; its text is later saved
        // with " kHz" appended.
        spFrequencyDT.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0.02, 300, 1, 0.1));
        // Both limits have no practical bound in either direction; their defaults of 1 and -1 give
        // a valid window from the start.
        spHighLimitDT.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 1, 0.1));
        spLowLimitDT.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, -1, 0.1));
        // Time ranges from 1 to 300, starts at 5 and is saved with " s" appended.
        spTimeDT.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(1, 300, 5, 1));

        // Metric prefixes from pico to mega; the empty string at index 4 means no prefix and is
        // the default for both limits.
        String[] unitHeaders = new String[] {"p", "n", "\u00B5", "m", "", "k", "M"};
        chbHighLimitUnitDT.getItems().addAll(unitHeaders);
        chbLowLimitUnitDT.getItems().addAll(unitHeaders);

        chbHighLimitUnitDT.getSelectionModel().select(4);
        chbLowLimitUnitDT.getSelectionModel().select(4);
    }

    public void initTestPlanPause() {
        // The pause delay has a minimum of 1, a default of 5 and no practical upper bound.
        spContinueAfterTPP.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(1, Double.MAX_VALUE, 5, 1));

        // When continuing on confirmation is checked, the timed-delay controls are disabled and
        // the pause is saved with an empty delay text.
        chbContinueTPP.selectedProperty().addListener((ChangeListener<Boolean>) (arg, oldVal, new_val) -> {
            spContinueAfterTPP.setDisable(new_val);
            lblContinueAfterTPP.setDisable(new_val);
            lblContiueAfterUnitTTP.setDisable(new_val);
        });

        btnAddPause.setOnAction(t -> {
            if(!editMode) {
                // An empty name falls back to the prompt text; the delay is the raw editor text,
                // for example "5", or "" when the confirmation box is checked.
                TestPause testPause = new TestPause(
                        txtNameTPP.getText().isEmpty() ? txtNameTPP.getPromptText() : txtNameTPP.getText(),
                        chbContinueTPP.isSelected() ? "" : spContinueAfterTPP.getEditor().getText());
                testPlanControlViewPresenter.addTableValueForStep(testPause);
            } else {
                TestPause testPause = (TestPause) stepToEdit;
                testPause.setItems(
                        txtNameTPP.getText().isEmpty() ? txtNameTPP.getPromptText() : txtNameTPP.getText(),
                        chbContinueTPP.isSelected() ? "" : spContinueAfterTPP.getEditor().getText()
                );
                testPlanControlViewPresenter.addEditedStep(stepToEdit);
                editMode = false;
            }
            closeWithEvent();
        });
    }

    public void initProtocolField() {
        // The default-value field and its label are enabled only while the checkbox is checked;
        // when unchecked, "" is saved as the default.
        chbStandardValPF.selectedProperty().addListener((ChangeListener<Boolean>) (arg, oldVal, new_val) -> {
            txtStandardValPF.setDisable(!new_val);
            lblStandardValPF.setDisable(!new_val);
        });

        btnAddProtField.setOnAction(t -> {
            if(!editMode) {
                // Unlike the device and pause tabs, the name is taken as entered, with no fallback
                // to a prompt.
                TestProtocolAttribut protocolAttribut = new TestProtocolAttribut(
                        txtNamePF.getText(),
                        chbStandardValPF.isSelected() ? txtStandardValPF.getText() : "");
                testPlanControlViewPresenter.addTableValueForStep(protocolAttribut);
            } else {
                TestProtocolAttribut testProtocolAttribut = (TestProtocolAttribut) stepToEdit;
                testProtocolAttribut.setItems(
                        txtNamePF.getText(),
                        chbStandardValPF.isSelected() ? txtStandardValPF.getText() : ""
                );
                testPlanControlViewPresenter.addEditedStep(stepToEdit);
                editMode = false;
            }
            closeWithEvent();
        });
    }

    public void initBarcode() {
        // PropertyValueFactory looks up the name, startIndex and stopIndex properties of
        // BarcodeField by reflection, so these strings must match its accessors.
        colName.setCellValueFactory(new PropertyValueFactory<BarcodeField, String>("name"));
        colStartIndex.setCellValueFactory(new PropertyValueFactory<BarcodeField, String>("startIndex"));
        colStopIndex.setCellValueFactory(new PropertyValueFactory<BarcodeField, String>("stopIndex"));

        // The start index begins at 0 with a default of 0; the stop index begins at 1 with a
        // default of 5.
        spStartIndexBC.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, Integer.MAX_VALUE, 0, 1));
        spStopIndexBC.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, Integer.MAX_VALUE, 5, 1));

        // After adding a field, the index window advances: the new start is the old stop and the
        // new stop is the old stop + 1. For example, after adding 0-5 the spinners show 5 and 6.
        // Firing action events on the editors commits this text into the spinner values.
        btnAddFieldBC.setOnAction(t -> {
            tblFieldsBC.getItems().add(new BarcodeField(txtNameBC.getText(), spStartIndexBC.getEditor().getText(), spStopIndexBC.getEditor().getText()));

            txtNameBC.setText("");

            spStartIndexBC.getEditor().setText(String.valueOf(Integer.parseInt(spStopIndexBC.getValue().toString())));
            spStopIndexBC.getEditor().setText(String.valueOf(Integer.parseInt(spStopIndexBC.getValue().toString())+1));

            spStartIndexBC.getEditor().fireEvent(new ActionEvent());
            spStopIndexBC.getEditor().fireEvent(new ActionEvent());
        });

        // The new step takes the table's item list. When editing, the fields are replaced and the
        // tree item's value is renamed to the entered step name.
        btnAddBarcode.setOnAction(t -> {
            if(!editMode) {
                TestScanBarCode testScanBarCode = new TestScanBarCode(txtStepNameBC.getText(), tblFieldsBC.getItems());
                testPlanControlViewPresenter.addTableValueForStep(testScanBarCode);
            } else {
                ((TestScanBarCode)stepToEdit).setFields(tblFieldsBC.getItems());
                stepToEdit.setValue(txtStepNameBC.getText());
                testPlanControlViewPresenter.addEditedStep(stepToEdit);
                editMode = false;
            }
            closeWithEvent();
        });

        // The trash icon is loaded from the classpath resource /images/trash.png.
        btnRemoveField.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/trash.png"))));
        btnRemoveField.setOnAction(t -> {
            // The selected index is -1 when no row is selected, so nothing is removed in that
            // case.
            int selectedIndex = tblFieldsBC.getSelectionModel().getSelectedIndex();
            if(selectedIndex >= 0) {
                tblFieldsBC.getItems().remove(selectedIndex);
            }
        });
    }

    public void initFilename() {

        // These mode texts are compared by equals in the handler below, in btnAddFilename and in
        // the switch of setEditStep, so all of them must stay identical.
        cmbGenModeFN.getItems().addAll(new Object[] {"Date", "Prefix", "Prefix + Number", "Barcode", "Protocol Field"});

        // Enables only the inputs the chosen mode uses. Then, on every mode change, the barcode
        // and protocol-field choices are refilled from the test plan's current steps, which also
        // clears any earlier selection.
        cmbGenModeFN.setOnAction(e -> {
            if(cmbGenModeFN.getValue().equals("Date")) {
                txtPrefixFN.setDisable(true);
                spNumberFN.setDisable(true);
                spNumberIncFN.setDisable(true);
                cmbProtocolFieldFN.setDisable(true);
                cmbBarcodeFN.setDisable(true);
            } else if(cmbGenModeFN.getValue().equals("Prefix")) {
                txtPrefixFN.setDisable(false);
                spNumberFN.setDisable(true);
                spNumberIncFN.setDisable(true);
                cmbProtocolFieldFN.setDisable(true);
                cmbBarcodeFN.setDisable(true);
            } else if(cmbGenModeFN.getValue().equals("Prefix + Number")) {
                txtPrefixFN.setDisable(false);
                spNumberFN.setDisable(false);
                spNumberIncFN.setDisable(false);
                cmbProtocolFieldFN.setDisable(true);
                cmbBarcodeFN.setDisable(true);
            } else if(cmbGenModeFN.getValue().equals("Barcode")) {
                txtPrefixFN.setDisable(true);
                spNumberFN.setDisable(true);
                spNumberIncFN.setDisable(true);
                cmbProtocolFieldFN.setDisable(true);
                cmbBarcodeFN.setDisable(false);
            } else if(cmbGenModeFN.getValue().equals("Protocol Field")) {
                txtPrefixFN.setDisable(true);
                spNumberFN.setDisable(true);
                spNumberIncFN.setDisable(true);
                cmbBarcodeFN.setDisable(true);
                cmbProtocolFieldFN.setDisable(false);
            }

            cmbBarcodeFN.getItems().clear();
            cmbProtocolFieldFN.getItems().clear();

            for(Object item: testPlanControlViewPresenter.getTestSteps()) {
                if(item instanceof TestScanBarCode) {
                    cmbBarcodeFN.getItems().add(item);
                } else if(item instanceof TestProtocolAttribut) {
                    cmbProtocolFieldFN.getItems().add(item);
                }
            }
        });

        // The start number and the increment both have a minimum of 1 and a default of 1.
        spNumberFN.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, Integer.MAX_VALUE, 1, 1));
        spNumberIncFN.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, Integer.MAX_VALUE, 1, 1));

        // With no mode chosen, nothing happens and the dialog stays open. "Prefix" and "Prefix +
        // Number" share one constructor; the number and increment are parsed from the editor text,
        // so non-numeric text throws a NumberFormatException before anything is added.
        btnAddFilename.setOnAction(t -> {
            if(cmbGenModeFN.getValue() == null) {
                return;
            }
            Filename filename = null;

            if(cmbGenModeFN.getValue().equals("Date")) {
                filename = new Filename(cmbGenModeFN.getValue().toString());
            } else if(cmbGenModeFN.getValue().equals("Prefix") || cmbGenModeFN.getValue().equals("Prefix + Number")) {
                filename = new Filename(cmbGenModeFN.getValue().toString(), txtPrefixFN.getText(), Integer.parseInt(spNumberFN.getEditor().getText()), Integer.parseInt(spNumberIncFN.getEditor().getText()));
            } else if(cmbGenModeFN.getValue().equals("Barcode")) {
                filename = new Filename(cmbGenModeFN.getValue().toString(), (TestScanBarCode) cmbBarcodeFN.getValue());
            } else if(cmbGenModeFN.getValue().equals("Protocol Field")) {
                filename = new Filename(cmbGenModeFN.getValue().toString(), (TestProtocolAttribut) cmbProtocolFieldFN.getValue());
            }
            if(!editMode) {
                testPlanControlViewPresenter.addTableValueForStep(filename);
            } else {
                // The edited step is replaced in its place by one built from the dialog's values.
                stepToEdit.getParent().getChildren().set(stepToEdit.getParent().getChildren().indexOf(stepToEdit), filename);
                // The presenter receives the new Filename item, not the replaced stepToEdit.
                testPlanControlViewPresenter.addEditedStep(filename);
                editMode = false;
            }

            closeWithEvent();
        });
    }

    /**
     * For example, setNrOfSteps(3) sets the prompt "Step 3", which the device tab saves as the
     * name when the name field is empty.
     */
    public void setNrOfSteps(int nr) {
        this.nrOfSteps = nr;

        txtNameDT.setPromptText("Step " + nrOfSteps);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Stage.close() does not raise a close request by itself, so the event is fired first to let
     * close-request handlers run just as when the user closes the window.
     */
    private void closeWithEvent() {
        stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
        stage.close();
    }

    @Subscribe
    public void changeLang(ChangeLanguageEvent event) {
        // getBundle without a locale uses the JVM default locale, so the texts change only if that
        // default was switched before the event arrives.
        ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");

        this.lblFunctionDT.setText(bundle.getString("function"));
        this.lblSwapDT.setText(bundle.getString("swap"));
        this.lblTimeDT.setText(bundle.getString("time"));
        this.lblHighLimitDT.setText(bundle.getString("highLimit"));
        this.lblLowLimitDT.setText(bundle.getString("lowLimit"));
        this.lblFrqDT.setText(bundle.getString("frq"));
        this.lblSpeedDT.setText(bundle.getString("speed"));
        this.lblRepeatDT.setText(bundle.getString("repeat"));
        this.btnAddDeviceTest.setText(bundle.getString("add"));

        this.lblContOnConfTTP.setText(bundle.getString("continueConfirm"));
        this.lblContinueAfterTPP.setText(bundle.getString("continueAfter"));
        this.btnAddPause.setText(bundle.getString("add"));

        this.lblUseDefValPF.setText(bundle.getString("useDefVal"));
        this.lblStandardValPF.setText(bundle.getString("val"));
        this.btnAddProtField.setText(bundle.getString("add"));

        this.btnAddBarcode.setText(bundle.getString("add"));

        this.lblGenFilenameFN.setText(bundle.getString("genFilename"));
        this.lblStartNoFN.setText(bundle.getString("startNo"));
        this.lblNoIncrFN.setText(bundle.getString("noIncrement"));
        this.btnAddFilename.setText(bundle.getString("add"));

        this.btnCancel1.setText(bundle.getString("cancelBtn"));
        this.btnCancel2.setText(bundle.getString("cancelBtn"));
        this.btnCancel3.setText(bundle.getString("cancelBtn"));
        this.btnCancel4.setText(bundle.getString("cancelBtn"));
        this.btnCancel5.setText(bundle.getString("cancelBtn"));
    }

    /**
     * Locks every tab, then unlocks and selects only the tab matching the step's type and fills
     * that tab's form from the step's stored values.
     */
    public void setEditStep(TreeItem stepToEdit) {
        for(Tab tab: tabPane.getTabs()) {
            tab.setDisable(true);
        }

        this.stepToEdit = stepToEdit;

        if(stepToEdit instanceof Filename) {
            tabPane.getSelectionModel().select(tabFilename);

            tabFilename.setDisable(false);
            // Each case selects the combo index in the order the modes were added in initFilename;
            // the number spinners get their values only through editor text.
            switch(((Filename)stepToEdit).mode) {
                case "Date" :
                    cmbGenModeFN.getSelectionModel().select(0);
                    break;
                case "Prefix" :
                    cmbGenModeFN.getSelectionModel().select(1);
                    txtPrefixFN.setText(((Filename)stepToEdit).prefix);
                    break;
                case "Prefix + Number" :
                    cmbGenModeFN.getSelectionModel().select(2);
                    txtPrefixFN.setText(((Filename)stepToEdit).prefix);
                    spNumberFN.getEditor().setText(String.valueOf(((Filename)stepToEdit).prefixNr));
                    spNumberIncFN.getEditor().setText(String.valueOf(((Filename)stepToEdit).prefixInc));
                    break;
                case "Barcode" :
                    cmbGenModeFN.getSelectionModel().select(3);
                    cmbBarcodeFN.setValue(((Filename)stepToEdit).barcode);
                    break;
                case "Protocol Field" :
                    cmbGenModeFN.getSelectionModel().select(4);
                    cmbProtocolFieldFN.setValue(((Filename)stepToEdit).attribute);
                    break;
            }
        } else if(stepToEdit instanceof TestOnDeviceStep) {
            tabPane.getSelectionModel().select(tabDeviceTest);

            tabDeviceTest.setDisable(false);
            // step entries are stored as "Label: value", the part after ": " is the value
            this.txtNameDT.setText(stepToEdit.getValue().toString());
            // For example, a swap entry ending in ": true" checks the box; any other text leaves
            // it unchecked.
            this.cmbFunctionDT.setValue(((String)((TestOnDeviceStep)stepToEdit).function.getValue()).split(": ")[1]);
            this.chbSwapDT.setSelected(((String)((TestOnDeviceStep)stepToEdit).swap.getValue()).split(": ")[1].equals("true"));
            // Firing the handler after setting the function and swap recomputes the unit labels
            // before the limit prefixes are restored.
            this.cmbFunctionDT.fireEvent(new ActionEvent());
            // Time keeps only digits and dots, for example "5.0 s" becomes "5.0"; the limits also
            // keep the minus sign, for example "-1.5 kX" becomes "-1.5".
            this.spTimeDT.getEditor().setText(((String)((TestOnDeviceStep)stepToEdit).time.getValue()).split(": ")[1].replaceAll("[^\\d.]", ""));
            this.spHighLimitDT.getEditor().setText(((String)((TestOnDeviceStep)stepToEdit).highLimit.getValue()).split(": ")[1].replaceAll("[^\\d.-]", ""));
            // The unit is the second space-separated token of the value; its first character is
            // selected when it is a known prefix, otherwise no prefix is selected. For example,
            // "1.5 kX" selects "k", while "1.5 X" (no prefix) selects "". A missing token is
            // caught and leaves the previous unit text in place.
            String unit = "";
            try {
                unit = ((String) ((TestOnDeviceStep) stepToEdit).highLimit.getValue()).split(": ")[1].split(" ")[1];
            } catch (Exception ex) {
            }
            if (unit.length() > 0) {
                if (chbHighLimitUnitDT.getItems().contains(unit.substring(0, 1))) {
                    chbHighLimitUnitDT.getSelectionModel().select(unit.substring(0, 1));
                } else {
                    chbHighLimitUnitDT.getSelectionModel().select("");
                }
            }
            this.spLowLimitDT.getEditor().setText(((String) ((TestOnDeviceStep) stepToEdit).lowLimit.getValue()).split(": ")[1].replaceAll("[^\\d.-]", ""));
            try {
                unit = ((String) ((TestOnDeviceStep) stepToEdit).lowLimit.getValue()).split(": ")[1].split(" ")[1];
            } catch (Exception ex) {
            }
            if (unit.length() > 0) {
                if (chbLowLimitUnitDT.getItems().contains(unit.substring(0, 1))) {
                    chbLowLimitUnitDT.getSelectionModel().select(unit.substring(0, 1));
                } else {
                    chbLowLimitUnitDT.getSelectionModel().select("");
                }
            }
            // For example, "1.0 kHz" becomes "1.0".
            this.spFrequencyDT.getEditor().setText(((String) ((TestOnDeviceStep) stepToEdit).frequency.getValue()).split(": ")[1].replaceAll("[^\\d.]", ""));
            this.cmbSpeedDT.setValue(((String) ((TestOnDeviceStep) stepToEdit).speed.getValue()).split(": ")[1]);
            this.chbRepeatDT.setSelected(((String) ((TestOnDeviceStep) stepToEdit).repeat.getValue()).split(": ")[1].equals("true"));
        } else if(stepToEdit instanceof TestPause) {
            tabPane.getSelectionModel().select(tabPause);

            tabPause.setDisable(false);
            this.txtNameTPP.setText(stepToEdit.getValue().toString());
            // A null delay checks the confirmation box. Otherwise the editor gets only digits,
            // dots and commas, for example "5 s" becomes "5".
            Object continueAfter = ((TestPause)stepToEdit).continueAfter.getValue();
            this.chbContinueTPP.setSelected(continueAfter == null);
            if(!this.chbContinueTPP.isSelected()) {
                this.spContinueAfterTPP.getEditor().setText(((String)continueAfter).replaceAll("[^0-9.,]", ""));
            }
        } else if(stepToEdit instanceof TestProtocolAttribut) {
            tabPane.getSelectionModel().select(tabProtocolField);

            tabProtocolField.setDisable(false);
            this.txtNamePF.setText(stepToEdit.getValue().toString());
            // The checkbox is checked only when a default value exists and is non-empty.
            this.chbStandardValPF.setSelected(((TestProtocolAttribut)stepToEdit).standardVal != null && !((TestProtocolAttribut)stepToEdit).standardVal.toString().isEmpty());
            if(((TestProtocolAttribut)stepToEdit).standardVal != null) {
                this.txtStandardValPF.setText(((TestProtocolAttribut) stepToEdit).standardVal.toString());
            }
        } else if(stepToEdit instanceof TestScanBarCode) {
            tabPane.getSelectionModel().select(tabBarcode);

            tabBarcode.setDisable(false);
            this.txtStepNameBC.setText(stepToEdit.getValue().toString());
            tblFieldsBC.getItems().clear();
            // Each field item's text has the form "name [start-stop]": splitting on " [" and then
            // on "-" turns "Serial [0-5]" into "Serial", "0" and "5".
            for(TreeItem item: ((TestScanBarCode)stepToEdit).items) {
                String[] temp = item.getValue().toString().split(" \\[");
                String name = temp[0];
                String startIndex = temp[1].split("-")[0];
                String stopIndex = temp[1].split("-")[1].replace("]", "");
                tblFieldsBC.getItems().add(new BarcodeField(name, startIndex, stopIndex));

            }
        } else if(stepToEdit == null) {
            // The notification is built on the FX thread via runLater and disappears after three
            // seconds; the dialog closes right away without waiting for it.
            Platform.runLater(() -> {
                TrayNotification tray = new TrayNotification();
                tray.setTray("Info", "Please select a step", Notifications.INFORMATION);
                tray.setAnimation(Animations.FADE);
                tray.showAndDismiss(Duration.seconds(3));
            });
            closeWithEvent();
        }


    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    //if a step was in edit mode before, disabled tabs must be enabled again
    public void resetToAddMode() {
        for(Tab tab: tabPane.getTabs()) {
            tab.setDisable(false);
        }
    }

    /**
     * After a firmware change the function list is rebuilt from FunctionUtils, replacing the
     * combo's items.
     */
    @Subscribe
    private void deviceChanged(SetFirmwareEvent event) {
        this.cmbFunctionDT.setItems(FXCollections.observableArrayList(FunctionUtils.getFunctions()));
    }
}
