package com.telratec.stmeter.app.licence;

import com.telratec.stmeter.utils.WindowView;

/**
 * Loads licence.fxml beside it; the presenter is the fx:controller named there.
 */
public class LicenceView extends WindowView {

	public LicenceView() {
		super("Licence");
	}
}
