package com.telratec.stmeter.app.deviceTemplates.hipot_tester.Uitls;

import java.util.ArrayList;
import java.util.List;

/**
 * The test functions of the hipot tester: AC and DC withstand (the leakage current is measured,
 * its limits are given in mA) and insulation resistance IR (limits in GΩ, in MΩ on firmware newer
 * than 2.8.4).
 */
public class FunctionUtils {

    private static final String OHM = "\u03a9";

    /** function, names of the measured value and of the voltage */
    private static final String[][] FUNCTIONS = {
            {"AC", "Current", "Voltage"},
            {"DC", "Current", "Voltage"},
            {"IR", "Resistance", "Voltage"}};

    /**
     * @return the functions, e.g. "AC".
     */
    public static List<String> getFunctions() {
        List<String> functions = new ArrayList<>();
        for (String[] function : FUNCTIONS) {
            functions.add(function[0]);
        }
        return functions;
    }

    /**
     * @return the names of the measured value and of the voltage, e.g. {"Current", "Voltage"}
     */
    public static String[] getFunctions(String function) {
        for (String[] known : FUNCTIONS) {
            if (known[0].equals(function)) {
                return new String[]{known[1], known[2]};
            }
        }
        throw new IllegalArgumentException("Unknown function " + function);
    }

    /**
     * @return the units of the high and the low limit, which the measured value is shown in.
     */
    public static String[] getUnits(String function, boolean newFirmware) {
        String unit = !function.equals("IR") ? "mA" : newFirmware ? "M" + OHM : "G" + OHM;
        return new String[]{unit, unit};
    }

    /**
     * @return the query that makes step 1 of the tester's program a step of the function; the
     *         tester answers with the step's voltage.
     */
    public static String getFunctionCommandString(String function) {
        getFunctions(function);
        return ":SOUR:SAFE:STEP 1:" + function + ":LEV?";
    }
}
