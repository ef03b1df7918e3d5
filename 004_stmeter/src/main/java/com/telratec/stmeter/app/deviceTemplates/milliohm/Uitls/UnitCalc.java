package com.telratec.stmeter.app.deviceTemplates.milliohm.Uitls;

/**
 * Turns the numbers the milliohm meter sends (e.g. "+1.23450E-02") into display values with SI
 * prefixes ("+12.345", "mΩ"), as the LCR meters' UnitCalc does: calcVal is inherited from it.
 */
public class UnitCalc extends com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.UnitCalc {
}
