package com.telratec.stmeter.app.deviceTemplates.lcr_meter.correction;

import com.telratec.stmeter.utils.WindowView;

/**
 * Loads correction.fxml beside it; the presenter is the fx:controller named there.
 */
public class CorrectionView extends WindowView {

	public CorrectionView() {
		super("Correction");
	}
}
