package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads testplancontrol.fxml beside it; the presenter is the fx:controller named there.
 */
public class TestPlanControlView extends FXMLView {
}
