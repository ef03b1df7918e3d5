package com.telratec.stmeter.app.deviceTemplates.hipot_tester.Uitls;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Turns the numbers the hipot tester sends (in A, Ω) into values in the units of the limits.
 */
public class UnitCalc {

    private static final String PREFIXES = "pn\u00b5mkMG";
    private static final int[] EXPONENTS = {-12, -9, -6, -3, 3, 6, 9};

    /**
     * @param raw        a number as the tester sends it, e.g. "1.23450E-3" (a decimal comma is read too)
     * @param withPrefix true: the value is scaled to the SI prefix the unit starts with ("mA": by
     *                   1000); false: it stays as it is
     * @param unit       the unit to show the value in, e.g. "mA", "GΩ"
     * @return [0] the value to show ("1.2345"), [1] the unit, [2] the shown value as a plain number
     */
    public static String[] calcVal(String raw, boolean withPrefix, String unit) {
        double value = Double.parseDouble(raw.replace(" ", "").replace(",", "."));
        int prefix = unit.length() > 1 ? PREFIXES.indexOf(unit.charAt(0)) : -1;
        if (withPrefix && prefix >= 0) {
            value = value / Math.pow(10, EXPONENTS[prefix]);
        }
        BigDecimal shown = new BigDecimal(value).round(new MathContext(5)).stripTrailingZeros();
        String text = Math.abs(shown.scale()) > 12 ? shown.toString() : shown.toPlainString();
        return new String[]{text, unit, String.valueOf(value)};
    }
}
