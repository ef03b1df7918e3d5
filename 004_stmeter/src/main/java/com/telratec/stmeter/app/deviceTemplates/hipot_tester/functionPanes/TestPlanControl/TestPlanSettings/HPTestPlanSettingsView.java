package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSettings;

import com.telratec.stmeter.utils.WindowView;

/**
 * Loads hptestplansettings.fxml beside it; the presenter is the fx:controller named there.
 */
public class HPTestPlanSettingsView extends WindowView {

	public HPTestPlanSettingsView() {
		super("Export Settings");
	}
}
