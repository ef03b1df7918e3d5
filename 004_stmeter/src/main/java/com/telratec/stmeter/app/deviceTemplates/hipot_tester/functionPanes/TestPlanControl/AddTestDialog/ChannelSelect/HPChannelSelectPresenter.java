/*
 * Lets the user set the eight scanner channels of a hipot device step and passes them to the Add
 * Test Step dialog as text such as "CH1=HIGH,CH2=LOW,...". initialize builds one label and one
 * choice box per channel. The caller then sets the step to edit, calls setEditMode to load the
 * levels, and calls openInWindow to show them. ok writes the levels back through the dialog's
 * presenter, while cancel only closes the window. Both need openInWindow to have created the stage
 * first.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.ChannelSelect;

import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.HPAddTestDialogView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.HPAddTestDialogViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestOnDeviceStep;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.inject.Inject;

/**
 * The channels of the ST9201S's scanner for a device step: each of the 8 channels is HIGH
 * (test voltage), LOW (return) or OFF. OK hands them to the Add Test Step dialog, which gives
 * them to the step it adds or edits.
 */
public class HPChannelSelectPresenter implements Initializable {

    @FXML
    VBox root;
    @FXML
    GridPane grid;

    @Inject
    HPAddTestDialogView addTestDialogView;

    private final List<ChoiceBox<String>> levels = new ArrayList<>();
    private Stage stage;
    private TreeItem editStep;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        for (int i = 0; i < 8; i++) {
            ChoiceBox<String> level = new ChoiceBox<>();
            level.getItems().addAll("HIGH", "LOW", "OFF");
            level.setId("chbCH" + (i + 1));
            levels.add(level);
            grid.addRow(i, new Label("CH" + (i + 1)), level);
        }
    }

    public void openInWindow() {
        // The stage is built once and then reused, because root can be the root of only one scene.
        // Being application-modal, it blocks input to the other windows while it is open.
        if (stage == null) {
            stage = new Stage();
            stage.setTitle("Channels");
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/icon.png")));
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
        }
        stage.show();
    }

    public void setEditStep(TreeItem editStep) {
        this.editStep = editStep;
    }

    /**
     * ..shows the channels of the step edited (edit mode) or those the dialog gives new steps.
     */
    public void setEditMode(boolean editMode) {
        String channels = dialog().getChannels();
        // In edit mode the edited step's own channels are used, without the "Channel: " prefix. A
        // step without channels, or a new step, gets the dialog's current channels.
        if (editMode && editStep instanceof HPTestOnDeviceStep && ((HPTestOnDeviceStep) editStep).channel != null) {
            channels = ((HPTestOnDeviceStep) editStep).channel.getValue().replace("Channel: ", "");
        }
        String[] channel = channels.split(",");
        for (int i = 0; i < levels.size(); i++) {
            // Each entry "CHn=LEVEL" must hold an "=", and its level is the part after it.
            // Channels past the given entries fall back to LOW, so "CH1=HIGH,CH2=OFF" sets CH1 to
            // HIGH, CH2 to OFF and CH3 to CH8 to LOW.
            levels.get(i).setValue(i < channel.length ? channel[i].split("=")[1] : "LOW");
        }
    }

    @FXML
    void ok() {
        StringBuilder channels = new StringBuilder();
        for (int i = 0; i < levels.size(); i++) {
            // Builds the same comma-separated format that setEditMode parses, listing all eight
            // channels in order.
            channels.append(i > 0 ? "," : "").append("CH").append(i + 1).append("=").append(levels.get(i).getValue());
        }
        dialog().setChannels(channels.toString());
        stage.close();
    }

    @FXML
    void cancel() {
        stage.close();
    }

    private HPAddTestDialogViewPresenter dialog() {
        return (HPAddTestDialogViewPresenter) addTestDialogView.getPresenter();
    }
}
