package com.telratec.stmeter.app.deviceTemplates.lcr_meter.correction;

import com.telratec.stmeter.utils.SerialPortHandler;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;

/**
 * Open and short correction of the LCR meter's test fixture: the meter measures the open and the
 * shorted fixture (CORR:OPEN, CORR:SHOR) and, while a correction is on (CORR:OPEN:STAT,
 * CORR:SHOR:STAT), takes the fixture's stray admittance or residual impedance out of its readings.
 */
public class CorrectionPresenter implements Initializable {

    @FXML
    CheckBox chbOpen;
    @FXML
    CheckBox chbShort;
    @FXML
    Label lblMessage;

    private final SerialPortHandler spHandler = SerialPortHandler.getInstance(0);

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @FXML
    void handleOpen() {
        send("CORR:OPEN", "Open correction measured.");
    }

    @FXML
    void handleShort() {
        send("CORR:SHOR", "Short correction measured.");
    }

    @FXML
    void handleOpenState() {
        send("CORR:OPEN:STAT " + (chbOpen.isSelected() ? "ON" : "OFF"), "Open correction " + (chbOpen.isSelected() ? "on." : "off."));
    }

    @FXML
    void handleShortState() {
        send("CORR:SHOR:STAT " + (chbShort.isSelected() ? "ON" : "OFF"), "Short correction " + (chbShort.isSelected() ? "on." : "off."));
    }

    private void send(String command, String message) {
        if (spHandler.serialPortOpen) {
            spHandler.sendSerialPort(command);
            lblMessage.setText(message);
        } else {
            lblMessage.setText("Please connect to the device!");
        }
    }
}
