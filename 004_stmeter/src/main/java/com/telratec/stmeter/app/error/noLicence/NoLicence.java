package com.telratec.stmeter.app.error.noLicence;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.stage.Modality;

/**
 * The notice that no valid licence is activated: the device area stays disabled.
 */
public class NoLicence {

	public NoLicence() {
		Alert alert = new Alert(AlertType.WARNING);
		alert.initModality(Modality.NONE);
		alert.setTitle("No licence");
		alert.setHeaderText("No valid licence");
		alert.setContentText("The device area stays disabled until a valid licence key is activated (Help > Licence).");
		alert.show();
	}
}
