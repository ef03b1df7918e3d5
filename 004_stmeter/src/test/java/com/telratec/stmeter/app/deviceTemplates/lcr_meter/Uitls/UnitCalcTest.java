/*
 * Checks that UnitCalc.calcVal returns three parts (display text, unit with SI prefix, and the
 * plain value as Double text) and that UnitCalc.round rounds correctly.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UnitCalcTest {

	@Test
	void scalesToPrefixesOnlyWithAUnit() {
		// With scaling on and a unit, 1.2345e-9 F becomes 1.2345 nF. With an empty unit no prefix
		// is chosen and the number is written out in full. With scaling off the unit stays
		// unprefixed.
		assertArrayEquals(new String[] { "+1.2345", "nF", "1.2345E-9" }, UnitCalc.calcVal("+1.23450e-09", true, "F"));
		assertArrayEquals(new String[] { "-47", "k\u03a9", "-47000.0" }, UnitCalc.calcVal("-4.7e+04", true, "\u03a9"));
		assertArrayEquals(new String[] { "+0.00123", "", "0.00123" }, UnitCalc.calcVal("+1.23e-03", true, ""));
		assertArrayEquals(new String[] { "+100000", "", "100000.0" }, UnitCalc.calcVal("+1.000000e+05", true, ""));
		assertArrayEquals(new String[] { "+0.0000012345", "F", "1.2345E-6" }, UnitCalc.calcVal("1.2345e-6", false, "F"));
		// 1234.5675 rounded to three decimals gives 1234.568.
		assertEquals(1234.568, UnitCalc.round(1234.5675, 3));
	}
}
