package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.FrequencySweepControl;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads frequencysweepcontrol.fxml beside it; the presenter is the fx:controller named there.
 */
public class FrequencySweepControlView extends FXMLView {
}
