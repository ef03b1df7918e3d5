package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads hpaddtestdialog.fxml beside it; the presenter is the fx:controller named there.
 */
public class HPAddTestDialogView extends FXMLView {
}
