package com.telratec.stmeter.app.userLogin.lock;

import com.telratec.stmeter.app.main.MainPresenter;
import com.telratec.stmeter.app.main.MainView;
import com.telratec.stmeter.utils.WindowView;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

/**
 * The lock dialog behind the padlock of the main window: locks the working area, or unlocks it
 * (a locked application asks for a login first).
 */
public class LockDialogPresenter implements Initializable {

	@FXML
	VBox root;
	@FXML
	Label lblMessage;
	@FXML
	Button btnToggle;
	@Inject
	AtomicBoolean appLocked;
	@Inject
	MainView mainView;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		WindowView.whenShown(root, () -> {
			lblMessage.setText(appLocked.get() ? "The working area is locked." : "The working area is unlocked.");
			btnToggle.setText(appLocked.get() ? "Unlock" : "Lock");
		});
	}

	@FXML
	void toggle() {
		root.getScene().getWindow().hide();
		((MainPresenter) mainView.getPresenter()).toggleLock();
	}

	@FXML
	void cancel() {
		root.getScene().getWindow().hide();
	}
}
