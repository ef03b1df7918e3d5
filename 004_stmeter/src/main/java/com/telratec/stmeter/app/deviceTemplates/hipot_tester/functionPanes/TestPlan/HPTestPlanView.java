package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads hptestplan.fxml beside it; the presenter is the fx:controller named there.
 */
public class HPTestPlanView extends FXMLView {
}
