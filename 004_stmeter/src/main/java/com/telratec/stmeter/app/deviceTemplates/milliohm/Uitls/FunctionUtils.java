package com.telratec.stmeter.app.deviceTemplates.milliohm.Uitls;

import java.util.ArrayList;
import java.util.List;

/**
 * The measurement functions of the milliohm meters. Each function has a display name ("R-T"), the
 * code the meter takes in "FUNC:IMP <code>" and answers to "FUNC:IMP?" ("RT"), the names of its
 * two values and their units. R, LPR (low-power resistance) and T (temperature) have one value.
 */
public class FunctionUtils {

    private static final String OHM = "\u03a9";
    private static final String CELSIUS = "\u00b0C";

    /** display name, code, first and second value, first and second unit */
    private static final String[][] FUNCTIONS = {
            {"R", "R", "R", "", OHM, ""},
            {"R-T", "RT", "R", "T", OHM, CELSIUS},
            {"LPR", "LPR", "LPR", "", OHM, ""},
            {"LPR-T", "LPRT", "LPR", "T", OHM, CELSIUS},
            {"T", "T", "T", "", CELSIUS, ""}};

    /**
     * @return the display names of all functions.
     */
    public static List<String> getFunctions() {
        List<String> functions = new ArrayList<>();
        for (String[] function : FUNCTIONS) {
            functions.add(function[0]);
        }
        return functions;
    }

    /**
     * @param code function code as the meter answers it, e.g. "RT"
     * @return the names of the two values, e.g. {"R", "T"}
     */
    public static String[] getFunctions(String code) {
        String[] function = byCode(code);
        return new String[]{function[2], function[3]};
    }

    /**
     * @param code function code as the meter answers it, e.g. "RT"
     * @return the units of the two values, e.g. {"Ω", "°C"}
     */
    public static String[] getUnits(String code) {
        String[] function = byCode(code);
        return new String[]{function[4], function[5]};
    }

    /**
     * @param display display name, e.g. "R-T"
     * @return the code for "FUNC:IMP", e.g. "RT"
     */
    public static String getFunctionCommandString(String display) {
        for (String[] function : FUNCTIONS) {
            if (function[0].equals(display)) {
                return function[1];
            }
        }
        throw new IllegalArgumentException("Unknown function " + display);
    }

    /**
     * @param code function code as the meter answers it, e.g. "RT"
     * @return the display name, e.g. "R-T"
     */
    public static String getFunctionDispString(String code) {
        return byCode(code)[0];
    }

    private static String[] byCode(String code) {
        for (String[] function : FUNCTIONS) {
            if (function[1].equalsIgnoreCase(code.trim())) {
                return function;
            }
        }
        throw new IllegalArgumentException("Unknown function code " + code);
    }
}
