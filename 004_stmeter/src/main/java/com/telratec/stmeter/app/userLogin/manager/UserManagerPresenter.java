/*
 * Backs the user manager. Each time the window is about to show, it requests the setting "users",
 * and the reply replaces the in-memory users and the list. Selecting a name fills the name field
 * and the admin box. Save and remove change the in-memory users, then store writes the whole
 * formatted setting back and resets the form.
 */
package com.telratec.stmeter.app.userLogin.manager;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.userLogin.Users;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.events.StorePropertiesEvent;
import com.telratec.stmeter.utils.WindowView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

/**
 * The user manager (administrators only): adds users, changes their password and role, removes
 * them. The users are stored in the setting "users".
 */
public class UserManagerPresenter implements Initializable {

	@FXML
	VBox root;
	@FXML
	ListView<String> listUsers;
	@FXML
	TextField txtUser;
	@FXML
	PasswordField pwdPassword;
	@FXML
	CheckBox chbAdmin;
	@FXML
	Label lblMessage;
	@Inject
	EventBus eventBus;

	/**
	 * Starts as an empty set of users, so the selection listener and save work before any reply
	 * has arrived.
	 */
	private Users users = Users.parse(null);

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		eventBus.register(this);
		WindowView.whenShown(root, () -> {
			lblMessage.setText("");
			eventBus.post(new LoadPropertiesEvent("users", getClass().getName()));
		});
		listUsers.getSelectionModel().selectedItemProperty().addListener((obs, oldUser, user) -> {
			if (user != null) {
				txtUser.setText(user);
				// Only the name and role are filled in. Saving still needs a password typed again,
				// because put refuses an empty one.
				chbAdmin.setSelected(users.isAdmin(user));
			}
		});
	}

	@Subscribe
	public void receiveUsers(ReturnLoadedPropertiesEvent event) {
		if (event.key.equals("users") && event.requester.equals(getClass().getName())) {
			users = Users.parse(event.value);
			listUsers.getItems().setAll(users.names());
		}
	}

	/**
	 * ..adds the user, or sets the password and role of an existing one.
	 */
	@FXML
	void save() {
		try {
			// put refuses a blank name, an empty password or a name holding ":" or ";". Its
			// message is then shown and nothing is stored.
			users.put(txtUser.getText().trim(), pwdPassword.getText(), chbAdmin.isSelected());
		} catch (IllegalArgumentException e) {
			lblMessage.setText(e.getMessage());
			return;
		}
		store();
	}

	/**
	 * ..removes the selected user; "admin" stays.
	 */
	@FXML
	void remove() {
		String user = listUsers.getSelectionModel().getSelectedItem();
		// A null item means nothing is selected. The name "admin" is never removed here, and
		// isAdmin treats that name as an administrator whatever its entry says.
		if (user == null || user.equals("admin")) {
			lblMessage.setText("Choose a user other than admin.");
			return;
		}
		users.remove(user);
		store();
	}

	private void store() {
		// The whole setting is rewritten from the in-memory users, so it replaces whatever was
		// stored for "users" before.
		eventBus.post(new StorePropertiesEvent("users", users.format()));
		listUsers.getItems().setAll(users.names());
		txtUser.clear();
		pwdPassword.clear();
		chbAdmin.setSelected(false);
		lblMessage.setText("");
	}

	@FXML
	void close() {
		root.getScene().getWindow().hide();
	}
}
