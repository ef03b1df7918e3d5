/*
 * Edits the protocol export settings in their own window. When the window is shown, it posts a
 * load request over the event bus for each of the nine keys in KEYS, and fills the fields from the
 * replies addressed to this class. Save posts every field back under the same key and hides the
 * window. Loading and saving both walk KEYS, so a setting added here needs its key, a case in
 * receivePropertie and a value in save.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSettings;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.events.StorePropertiesEvent;
import com.telratec.stmeter.utils.WindowView;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.inject.Inject;

/**
 * Export Settings of the test plans (LCR meter and hipot tester): what a protocol shows (header
 * image, date, time, user) and whether a plan's protocol is exported on its own after each run,
 * where to and in which formats.
 */
public class TestPlanSettingsPresenter implements Initializable {

    @FXML
    VBox root;
    @FXML
    TextField txtHeaderPath;
    @FXML
    CheckBox chbShowDate;
    @FXML
    CheckBox chbShowTime;
    @FXML
    CheckBox chbShowUser;
    @FXML
    CheckBox chbAutoExport;
    @FXML
    TextField txtAutoExportPath;
    @FXML
    CheckBox chbAutoExportPDF;
    @FXML
    CheckBox chbAutoExportXLSX;
    @FXML
    CheckBox chbAutoExportCSV;

    @Inject
    EventBus eventBus;

    /**
     * The order matters: save pairs KEYS[i] with values[i], so both arrays must list the settings
     * in the same order.
     */
    private static final String[] KEYS = {"protocolHeaderPath", "protocolShowDate", "protocolShowTime", "protocolShowUser",
            "protocolAutoExport", "protocolAutoExportPath", "protocolAutoExportPDF", "protocolAutoExportXLSX", "protocolAutoExportCSV"};

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The presenter is registered before any load request is posted, so it can receive the
        // replies.
        eventBus.register(this);
        WindowView.whenShown(root, () -> {
            for (String key : KEYS) {
                eventBus.post(new LoadPropertiesEvent(key, getClass().getName()));
            }
        });
    }

    @Subscribe
    public void receivePropertie(ReturnLoadedPropertiesEvent event) {
        // Other presenters may request the same keys, and the requester's class name keeps their
        // replies out of these fields.
        if (!event.requester.equals(getClass().getName())) {
            return;
        }
        // A missing value becomes "", which clears a text field; Boolean.parseBoolean gives false
        // for it, so the checkbox ends unchecked.
        String value = event.value == null ? "" : event.value;
        // Only "true", in any case, selects a checkbox; anything else, e.g. "yes", leaves it
        // unchecked.
        boolean on = Boolean.parseBoolean(value);
        switch (event.key) {
            case "protocolHeaderPath": txtHeaderPath.setText(value); break;
            case "protocolShowDate": chbShowDate.setSelected(on); break;
            case "protocolShowTime": chbShowTime.setSelected(on); break;
            case "protocolShowUser": chbShowUser.setSelected(on); break;
            case "protocolAutoExport": chbAutoExport.setSelected(on); break;
            case "protocolAutoExportPath": txtAutoExportPath.setText(value); break;
            case "protocolAutoExportPDF": chbAutoExportPDF.setSelected(on); break;
            case "protocolAutoExportXLSX": chbAutoExportXLSX.setSelected(on); break;
            case "protocolAutoExportCSV": chbAutoExportCSV.setSelected(on); break;
            // Keys outside KEYS are ignored.
            default:
        }
    }

    @FXML
    void chooseHeader() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Protocol header");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JPEG", "*.jpg", "*.jpeg"));
        File file = fileChooser.showOpenDialog(root.getScene().getWindow());
        // The chooser returns null when cancelled, which keeps the previous path.
        if (file != null) {
            txtHeaderPath.setText(file.getPath());
        }
    }

    @FXML
    void chooseAutoExportPath() {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Automatic export");
        File folder = directoryChooser.showDialog(root.getScene().getWindow());
        if (folder != null) {
            txtAutoExportPath.setText(folder.getPath());
        }
    }

    /**
     * ..stores the settings. The export folder is the start of the protocol's path, so it gets a
     * closing separator.
     */
    @FXML
    void save() {
        String path = txtAutoExportPath.getText();
        // For example, on Windows "C:\exports" becomes "C:\exports\", while "/data/" and an empty
        // path stay as they are.
        if (!path.isEmpty() && !path.endsWith("/") && !path.endsWith(File.separator)) {
            path += File.separator;
        }
        // The field shows the path exactly as it is stored.
        txtAutoExportPath.setText(path);
        String[] values = {txtHeaderPath.getText(), String.valueOf(chbShowDate.isSelected()), String.valueOf(chbShowTime.isSelected()),
                String.valueOf(chbShowUser.isSelected()), String.valueOf(chbAutoExport.isSelected()), path,
                String.valueOf(chbAutoExportPDF.isSelected()), String.valueOf(chbAutoExportXLSX.isSelected()),
                String.valueOf(chbAutoExportCSV.isSelected())};
        for (int i = 0; i < KEYS.length; i++) {
            eventBus.post(new StorePropertiesEvent(KEYS[i], values[i]));
        }
        // The window closes only after all nine store events are posted.
        close();
    }

    @FXML
    void close() {
        root.getScene().getWindow().hide();
    }
}
