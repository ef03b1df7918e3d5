package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSettings;

import com.telratec.stmeter.utils.WindowView;

/**
 * Loads testplansettings.fxml beside it; the presenter is the fx:controller named there.
 */
public class TestPlanSettingsView extends WindowView {

	public TestPlanSettingsView() {
		super("Export Settings");
	}
}
