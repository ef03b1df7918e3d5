package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads hptestplancontrol.fxml beside it; the presenter is the fx:controller named there.
 */
public class HPTestPlanControlView extends FXMLView {
}
