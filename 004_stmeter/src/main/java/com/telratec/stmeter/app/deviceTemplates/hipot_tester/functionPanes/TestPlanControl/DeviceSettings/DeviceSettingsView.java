package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.DeviceSettings;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads devicesettings.fxml beside it; the presenter is the fx:controller named there.
 */
public class DeviceSettingsView extends FXMLView {
}
