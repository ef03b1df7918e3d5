/*
 * Drives a measurement display in one of two ways, automatic polling or single manually triggered
 * reads, using serial port handler number 0. On initialize it takes the display's presenter from
 * the injected view. The trigger-mode toggle then starts or stops that presenter's fetching, and
 * the trigger handler, also run on Enter, clears the handler's buffered replies before one fetch.
 * Event bus subscribers enable or disable the button box on connect and disconnect. A save event
 * writes a PNG snapshot of the display while the pane is expanded.
 */
package com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDispControl;

import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDisp.MeasDispViewPresenter;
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
import javafx.scene.control.Toggle;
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

    @FXML Button btnTrigger;
    @FXML RadioButton rbtnAutomatic;
    @FXML RadioButton rbtnManual;
    @FXML ToggleGroup tglTriggerMod;
    @FXML Button btnSync;
    @FXML TitledPane titledPane;
    @FXML VBox btnBox;

    @Inject
    MeasDispView measDispView;

    MeasDispViewPresenter measDispViewPresenter;

    /**
     * Handler 0 is the same object every other getInstance(0) caller gets, so resetValues here
     * also clears replies that any other reader of that instance has not yet taken.
     */
    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);


    public void initialize(URL url, ResourceBundle rb) {

        // This must run before the listeners below are registered, because they all call into this
        // presenter.
        measDispViewPresenter = (MeasDispViewPresenter) measDispView.getPresenter();

        // Automatic disables manual triggering and starts continuous fetching; any other
        // selection, including a null toggle when the group is cleared, re-enables the trigger and
        // stops fetching.
        tglTriggerMod.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
                Toggle newToggle = newValue;
                if (newToggle == rbtnAutomatic) {
                    btnTrigger.setDisable(true);
                    measDispViewPresenter.startFetchValues();
                } else {
                    btnTrigger.setDisable(false);
                    measDispViewPresenter.stopFetchValues();
                }
            });

        btnSync.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/synchron.png"))));
        btnTrigger.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/trigger.png"))));

        // Enter pressed while the trigger button has focus runs the same path as a click.
        btnTrigger.setOnKeyPressed(new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ENTER) {
                    handleTriggerBtn();
                }
            }

        });


        // collapsing the titledPane selects the Manual Radio Button
        titledPane.expandedProperty().addListener((observable, wasExpanded, isNowExpanded) -> {
                  Boolean expanded = isNowExpanded;
                  // Selecting Manual also fires the toggle listener above, so collapsing the pane
                  // stops automatic fetching and re-enables the trigger button.
                  if (!expanded){
                      rbtnManual.setSelected(true);
                  }
        });

        // disable buttons on start if no serial port is open
        Platform.runLater(() -> {
            if (spHandler.serialPortOpen == false)
            {
                btnBox.setDisable(true);
            }
        });
    }


    @FXML
    public void handleGetParameters()
    {
        measDispViewPresenter.initGetParamtersDialog();
    }


    @FXML
    public void handleTriggerBtn()
    {
        // The reply buffer is emptied first so that the fetch does not see replies left from
        // earlier commands.
        spHandler.resetValues();

        if (measDispViewPresenter.waitMultiplicatorChanged)
        {
            measDispViewPresenter.getWaitMultiplicator();
        }
        measDispViewPresenter.fetchValues();

    }

    // -------- Events ---------------------------------------------------------------------------------------------------------------------------

    @Subscribe
    public void handleSaveEvent(SaveEvent saveEvent)
    {
        // Only an expanded pane that is shown in a window saves, so a SaveEvent posted to several
        // subscribers produces a file only for visible displays.
        if ((titledPane.isExpanded() == true) && (titledPane.getScene().getWindow() != null)) {

            // The snapshot is taken before the dialog opens, so it shows the display as it was
            // when the event arrived.
            WritableImage image = measDispView.getView().snapshot(new SnapshotParameters(), null);

            FileChooser fileChooser = new FileChooser();

            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("PNG (*.png)", "*.png");
            fileChooser.getExtensionFilters().add(extFilter);
            fileChooser.setTitle("Save Measurement Display");
            fileChooser.setInitialFileName("measurement_display");
            // A null result means the dialog was cancelled, and nothing is written.
            File file = fileChooser.showSaveDialog(new Stage());
            try {
                if(file != null){
                        ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The I/O failure is printed and also shown in a modal error alert.
                new Alert(Alert.AlertType.ERROR, "The image could not be saved: " + e.getMessage()).showAndWait();
            }
        }
    }

    @Subscribe
    public void receiveConnectedToSerialPortEvent(ConnectedToSerialPortEvent event)
    {
        System.out.println("Connected!");
        // This re-enables the controls that start out disabled when no port is open at startup.
        btnBox.setDisable(false);
    }

    @Subscribe
    private void receiveNotConnectedToSerialPortEvent(NotConnectedToSerialPortEvent event)
    {
        System.out.println("Not Connected!");
        btnBox.setDisable(true);
    }

}
