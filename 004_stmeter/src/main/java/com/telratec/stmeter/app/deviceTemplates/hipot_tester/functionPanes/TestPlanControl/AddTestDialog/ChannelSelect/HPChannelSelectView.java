package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.ChannelSelect;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads hpchannelselect.fxml beside it; the presenter is the fx:controller named there.
 */
public class HPChannelSelectView extends FXMLView {
}
