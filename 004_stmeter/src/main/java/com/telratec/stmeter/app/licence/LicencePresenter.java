/*
 * Backs the licence window. Each time the window is about to show, it clears the message and asks
 * over the event bus for the stored setting "key", and the reply fills the key field. Activating
 * trims the entered key and, only when the licence check accepts it, posts the store request and
 * then the activation event.
 */
package com.telratec.stmeter.app.licence;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.events.ActivationSuccessfullEvent;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.events.StorePropertiesEvent;
import com.telratec.stmeter.utils.LicenceUitls;
import com.telratec.stmeter.utils.WindowView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

/**
 * The Licence window: shows the stored licence key and activates an entered one. A key is stored
 * and the device area enabled only when the licence check accepts it.
 */
public class LicencePresenter implements Initializable {

	@FXML
	VBox root;
	@FXML
	TextField txtKey;
	@FXML
	Label lblMessage;
	@Inject
	EventBus eventBus;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Registering is what lets receiveKey get the replies to the request made when the window
		// shows.
		eventBus.register(this);
		WindowView.whenShown(root, () -> {
			lblMessage.setText("");
			eventBus.post(new LoadPropertiesEvent("key", getClass().getName()));
		});
	}

	@Subscribe
	public void receiveKey(ReturnLoadedPropertiesEvent event) {
		// Replies reach every subscriber, so both the key and this class's name as requester must
		// match. A missing stored value shows as an empty field.
		if (event.key.equals("key") && event.requester.equals(getClass().getName())) {
			txtKey.setText(event.value == null ? "" : event.value);
		}
	}

	@FXML
	void activate() {
		String key = txtKey.getText().trim();
		// A refused key is neither stored nor announced, and only the message changes.
		if (LicenceUitls.checkLicence(key)) {
			eventBus.post(new StorePropertiesEvent("key", key));
			eventBus.post(new ActivationSuccessfullEvent());
			lblMessage.setText("The licence is activated.");
		} else {
			lblMessage.setText("This licence key is not valid.");
		}
	}

	@FXML
	void close() {
		root.getScene().getWindow().hide();
	}
}
