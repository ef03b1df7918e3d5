package com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The measurement functions of the LCR meters. Each function has a display name ("Cp-D": the two
 * parameters joined by "-", no spaces), the code the meter takes in "FUNC:IMP <code>" and answers
 * to "FUNC:IMP?" ("cpd"), the names of its two parameters and their units. "dcr" has one parameter.
 */
public class FunctionUtils {

    private static final String OHM = "\u03a9";
    private static final String THETA = "\u03b8";

    /** display name, code, first and second parameter, first and second unit */
    private static final String[][] FUNCTIONS = {
            {"Cp-D", "cpd", "Cp", "D", "F", ""},
            {"Cp-Q", "cpq", "Cp", "Q", "F", ""},
            {"Cp-G", "cpg", "Cp", "G", "F", "S"},
            {"Cp-Rp", "cprp", "Cp", "Rp", "F", OHM},
            {"Cs-D", "csd", "Cs", "D", "F", ""},
            {"Cs-Q", "csq", "Cs", "Q", "F", ""},
            {"Cs-Rs", "csrs", "Cs", "Rs", "F", OHM},
            {"Lp-D", "lpd", "Lp", "D", "H", ""},
            {"Lp-Q", "lpq", "Lp", "Q", "H", ""},
            {"Lp-G", "lpg", "Lp", "G", "H", "S"},
            {"Lp-Rp", "lprp", "Lp", "Rp", "H", OHM},
            {"Ls-D", "lsd", "Ls", "D", "H", ""},
            {"Ls-Q", "lsq", "Ls", "Q", "H", ""},
            {"Ls-Rs", "lsrs", "Ls", "Rs", "H", OHM},
            {"R-X", "rx", "R", "X", OHM, OHM},
            {"Z-" + THETA + "d", "ztd", "Z", THETA, OHM, "\u00b0"},
            {"Z-" + THETA + "r", "ztr", "Z", THETA, OHM, "rad"},
            {"G-B", "gb", "G", "B", "S", "S"},
            {"Y-" + THETA + "d", "ytd", "Y", THETA, "S", "\u00b0"},
            {"Y-" + THETA + "r", "ytr", "Y", THETA, "S", "rad"},
            {"DCR", "dcr", "DCR", "", OHM, ""}};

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
     * @param code function code as the meter answers it, e.g. "cpd"
     * @return the names of the two parameters, e.g. {"Cp", "D"}
     */
    public static String[] getFunctions(String code) {
        String[] function = byCode(code);
        return new String[]{function[2], function[3]};
    }

    /**
     * @param code function code as the meter answers it, e.g. "cpd"
     * @return the units of the two parameters, e.g. {"F", ""}
     */
    public static String[] getUnits(String code) {
        String[] function = byCode(code);
        return new String[]{function[4], function[5]};
    }

    /**
     * @param display display name, e.g. "Cp-D"
     * @return the code for "FUNC:IMP", e.g. "cpd"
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
     * @param code function code as the meter answers it, e.g. "cpd"
     * @return the display name, e.g. "Cp-D"
     */
    public static String getFunctionDispString(String code) {
        return byCode(code)[0];
    }

    private static String[] byCode(String code) {
        String wanted = code.trim().toLowerCase(Locale.ROOT);
        for (String[] function : FUNCTIONS) {
            if (function[1].equals(wanted)) {
                return function;
            }
        }
        throw new IllegalArgumentException("Unknown function code " + code);
    }
}
