package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.AddTestDialog;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads addtestdialog.fxml beside it; the presenter is the fx:controller named there.
 */
public class AddTestDialogView extends FXMLView {
}
