package com.telratec.stmeter.app.deviceTemplates.hipot_tester;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads hipottester.fxml beside it; the presenter is the fx:controller named there.
 */
public class HipotTesterView extends FXMLView {
}
