package com.telratec.stmeter.app.userLogin.lock;

import com.telratec.stmeter.utils.WindowView;

/**
 * Loads lockdialog.fxml beside it; the presenter is the fx:controller named there.
 */
public class LockDialogView extends WindowView {

	public LockDialogView() {
		super("Lock");
	}
}
