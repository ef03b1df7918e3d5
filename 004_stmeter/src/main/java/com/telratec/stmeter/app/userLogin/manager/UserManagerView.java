package com.telratec.stmeter.app.userLogin.manager;

import com.telratec.stmeter.utils.WindowView;

/**
 * Loads usermanager.fxml beside it; the presenter is the fx:controller named there.
 */
public class UserManagerView extends WindowView {

	public UserManagerView() {
		super("User manager");
	}
}
