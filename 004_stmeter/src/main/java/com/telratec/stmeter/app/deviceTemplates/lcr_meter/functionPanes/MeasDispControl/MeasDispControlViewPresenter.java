/*
 * Links the trigger-mode controls to the measurement display presenter taken from the injected
 * MeasDispView. Choosing Automatic starts continuous fetching there and locks the trigger button.
 * Manual stops that fetching and lets each trigger click or Enter press reset the shared serial
 * values and fetch one reading. Collapsing the pane forces Manual. A save event writes a PNG
 * snapshot of the display. Connection events enable or disable the button box.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDispControl;

import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import javax.inject.Inject;

public class MeasDispControlViewPresenter implements Initializable {

    //Control Pane
    @FXML
    Button btnTrigger;
    @FXML
    RadioButton rbtnAutomatic, rbtnManual;
    @FXML
    ToggleGroup tglTriggerMod;
    @FXML
    Button btnSync;
    @FXML
    TitledPane titledPane;
    @FXML
    VBox btnBox;


    @Inject
    MeasDispView measDispView;
    /**
     * Taken from the injected view in initialize, so it is null until then, and every handler
     * depends on initialize having run first.
     */
    MeasDispViewPresenter measDispViewPresenter;


    /**
     * Serial handler at index 0: its serialPortOpen flag and received-value list are read and
     * reset here.
     */
    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);


    @Override
    public void initialize(URL url, ResourceBundle rb) {
        measDispViewPresenter = (MeasDispViewPresenter) measDispView.getPresenter();

        // Any toggle other than Automatic reaches the else branch, including Manual and a null
        // newToggle when nothing is selected, so fetching is stopped and the trigger button
        // re-enabled.
        tglTriggerMod.selectedToggleProperty().addListener((ov, toggle, newToggle) -> {
            if (newToggle == rbtnAutomatic) {
                btnTrigger.setDisable(true);
                measDispViewPresenter.startFetchValues();
            } else {
                btnTrigger.setDisable(false);
                measDispViewPresenter.stopFetchValues();
            }
        });


        // load and set images
        btnSync.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/synchron.png"))));
        btnTrigger.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/trigger.png"))));

        // Enter on the focused trigger button runs the same path as a mouse click.
        btnTrigger.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ENTER) {
                    handleTriggerBtn();
                }
            }
        });

        // Selecting Manual here passes through the toggle listener above, so collapsing the pane
        // also stops automatic fetching.
        titledPane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {
            if (!isNowExpanded) {
               //triggered on collapse
                    rbtnManual.setSelected(true);
            }
        });

        // Runs on the FX thread after initialization; if the port is closed by then, the buttons
        // stay disabled until a ConnectedToSerialPortEvent arrives.
        Platform.runLater(() -> {
            if(!spHandler.serialPortOpen){
                btnBox.setDisable(true);
            }
        });

    }

    /*
    **************************
    ****HANDLER METHODS  ****
    **************************
    */

    //Control Pane
    @FXML
    public void handleGetParameters() {
        measDispViewPresenter.initGetParamtersDialog();

    }


    @FXML
    public void handleTriggerBtn() {
        // Clearing old values first means fetchValues sees only the reply to this trigger; the
        // wait multiplier is re-read only when the display presenter has flagged it as changed.
        spHandler.resetValues();
        if (measDispViewPresenter.waitMultiplicatorChanged) {
            measDispViewPresenter.getWaitMultiplicator();
        }
        measDispViewPresenter.fetchValues();
    }

    @Subscribe
    public void handleSaveEvent(SaveEvent saveEvent) {
        // A collapsed pane, or one whose scene has no window, ignores the save event and shows no
        // dialog.
        if (titledPane.isExpanded() && titledPane.getScene().getWindow() != null) {
            // The snapshot is taken before the dialog opens, so it holds the display as it was
            // when the event arrived.
            WritableImage image = measDispView.getView().snapshot(new SnapshotParameters(), null);

            FileChooser fileChooser = new FileChooser();
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("PNG (*.png)", "*.png");
            fileChooser.getExtensionFilters().add(extFilter);

            //Set initial values
            fileChooser.setTitle("Save Measurement Display");
            fileChooser.setInitialFileName("measurement_display");

            //Save to System
            File file = fileChooser.showSaveDialog(new Stage());

            // write image to file
            try {
                // showSaveDialog returns null when the user cancels, and then nothing is written.
                if (file != null) {
                    ImageIO.write(SwingFXUtils.fromFXImage(image, null),
                            "png", file);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed write is both printed and reported to the user in a blocking error
                // dialog.
                new Alert(Alert.AlertType.ERROR, "Could not save the image: " + e.getMessage()).showAndWait();
            }

        }

    }


    @Subscribe
    public void receiveConnectedToSerialPortEvent(ConnectedToSerialPortEvent event) {
        System.out.println("Connected!");
        btnBox.setDisable(false);

    }

    @Subscribe
    private void receiveNotConnectedToSerialPortEvent(NotConnectedToSerialPortEvent event){
        System.out.println("Not Connected!");
       btnBox.setDisable(true);
    }
}
