/*
 * Backs the login dialog. Showing it clears the password and the message. Pressing login requests
 * the setting "users", parses the reply into users, checks the trimmed name and the password, and
 * on success hides the dialog and posts ChangeUserEvent with the user's admin flag.
 */
package com.telratec.stmeter.app.userLogin.login;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.userLogin.Users;
import com.telratec.stmeter.events.ChangeUserEvent;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.utils.WindowView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

/**
 * The login dialog: checks name and password against the stored users and logs the user in
 * (ChangeUserEvent).
 */
public class LoginDialogPresenter implements Initializable {

	@FXML
	VBox root;
	@FXML
	TextField txtUser;
	@FXML
	PasswordField pwdPassword;
	@FXML
	Label lblMessage;
	@Inject
	EventBus eventBus;

	private Users users;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Registering is needed for receiveUsers to get the reply to the request made in login.
		eventBus.register(this);
		WindowView.whenShown(root, () -> {
			pwdPassword.clear();
			lblMessage.setText("");
		});
	}

	@Subscribe
	public void receiveUsers(ReturnLoadedPropertiesEvent event) {
		// Other requests share the bus, so only the "users" reply addressed to this class replaces
		// the parsed users.
		if (event.key.equals("users") && event.requester.equals(getClass().getName())) {
			users = Users.parse(event.value);
		}
	}

	@FXML
	void login() {
		// The field users is read right after this post. While it is still null, because no reply
		// has arrived yet, every login is refused with the message below.
		eventBus.post(new LoadPropertiesEvent("users", getClass().getName()));
		String user = txtUser.getText().trim();
		// The name is trimmed but the password is not, so leading or trailing spaces count as part
		// of the password.
		if (users != null && users.check(user, pwdPassword.getText())) {
			root.getScene().getWindow().hide();
			eventBus.post(new ChangeUserEvent(user, users.isAdmin(user)));
		} else {
			lblMessage.setText("Wrong user name or password.");
		}
	}

	@FXML
	void cancel() {
		root.getScene().getWindow().hide();
	}
}
