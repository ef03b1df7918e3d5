package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads testplan.fxml beside it; the presenter is the fx:controller named there.
 */
public class TestPlanView extends FXMLView {
}
