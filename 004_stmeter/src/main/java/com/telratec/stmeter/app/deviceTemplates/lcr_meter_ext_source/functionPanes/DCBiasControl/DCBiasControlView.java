package com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBiasControl;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads dcbiascontrol.fxml beside it; the presenter is the fx:controller named there.
 */
public class DCBiasControlView extends FXMLView {
}
