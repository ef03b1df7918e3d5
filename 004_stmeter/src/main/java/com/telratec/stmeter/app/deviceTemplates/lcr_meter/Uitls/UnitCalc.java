package com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Turns the numbers the meter sends (e.g. "+1.23450e-09") into display values with SI prefixes.
 */
public class UnitCalc {

    private static final String[] PREFIXES = {"p", "n", "\u00b5", "m", "", "k", "M", "G"};
    /** exponent of the first prefix */
    private static final int FIRST_EXPONENT = -12;

    /**
     * @param raw        a number as the meter sends it
     * @param withPrefix true scales the value to an SI prefix of the unit; false keeps the unit
     * @param unit       the unit; "" (no unit) is never scaled
     * @return [0] the value to show, with its sign ("+1.2345"), [1] prefix and unit ("nF"),
     *         [2] the value in the unit as a plain number for charts ("1.2345E-9")
     */
    public static String[] calcVal(String raw, boolean withPrefix, String unit) {
        double value = Double.parseDouble(raw.replace(" ", ""));
        String sign = value < 0 ? "-" : "+";
        double magnitude = Math.abs(value);
        if (!withPrefix || unit.isEmpty() || magnitude == 0) {
            String shown = BigDecimal.valueOf(magnitude).round(new MathContext(6)).stripTrailingZeros().toPlainString();
            return new String[]{sign + shown, unit, String.valueOf(value)};
        }
        int index = (int) Math.floor(Math.log10(magnitude) / 3) - FIRST_EXPONENT / 3;
        index = Math.max(0, Math.min(PREFIXES.length - 1, index));
        BigDecimal scaled = BigDecimal.valueOf(magnitude).movePointLeft(3 * index + FIRST_EXPONENT);
        String shown = scaled.round(new MathContext(5)).stripTrailingZeros().toPlainString();
        return new String[]{sign + shown, PREFIXES[index] + unit, String.valueOf(value)};
    }

    /**
     * @return value rounded to the given number of decimals.
     */
    public static double round(double value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
