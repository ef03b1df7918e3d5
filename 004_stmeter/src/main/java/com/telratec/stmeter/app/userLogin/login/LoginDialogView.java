package com.telratec.stmeter.app.userLogin.login;

import com.telratec.stmeter.utils.WindowView;

/**
 * Loads logindialog.fxml beside it; the presenter is the fx:controller named there.
 */
public class LoginDialogView extends WindowView {

	public LoginDialogView() {
		super("Login");
	}
}
