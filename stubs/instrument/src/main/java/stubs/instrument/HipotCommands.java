/*
 * Part of the stand-in for the measuring instruments (stubs/instrument): the commands of the hipot
 * testers (ST9201, ST9201S) that the meter application's hipot template sends. The tester tests a
 * part of its own, an insulation of 2 GΩ parallel to 1 nF, through test leads that add 0.5 nF, and
 * computes each reading from its program (step 1: function, voltage, limits, times, frequency) and
 * its system settings.
 */
package stubs.instrument;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Queries answer one line each: ":SOUR:SAFE:STEP 1:<AC|DC|IR>:LEV?" the step's voltage (and makes
 * the step one of that function), ":TEST:FETCH2?" the reading "status,voltage,value" (status 1 while
 * the test runs, 2 when it ended within the limits, 3 above the high limit, 4 below the low limit;
 * value in A, or in Ω for IR), ":SYST:<setting>?" the setting. Settings answer nothing; a setting's
 * value the tester does not take is ignored.
 */
public class HipotCommands implements CommandSet {

    /** The part: insulation resistance and capacitance; the test leads' capacitance. */
    static final double R_PART = 2e9, C_PART = 1e-9, C_LEADS = 0.5e-9;
    private static final Pattern STEP = Pattern.compile(":SOUR:SAFE:STEP\\s*1:(AC|DC|IR):([A-Z:]+?)(\\?|\\s+(.+))");
    private static final String BOOLEAN = "0|1|ON|OFF";
    private static final String SECONDS = "OFF|\\d{1,2}(\\.\\d)?";
    /** the system settings: their values (first: the value at power-on) */
    private static final String[][] SETTINGS = {
            {"WRAN", "1", BOOLEAN}, {"RJUD", "0", BOOLEAN}, {"GCON", "OFF", "OFF|KEY|\\d+(\\.\\d+)?"}, {"GFI", "0", BOOLEAN},
            {"FAIL", "STOP", "STOP|CONT|REST|NEXT"}, {"DAGC", "0", BOOLEAN}, {"SDLY1", "0", SECONDS},
            {"OFFSET", "0", BOOLEAN}, {"DMODE", "DATA", "P/F|DATA"}, {"SDLY2", "0", SECONDS}, {"PJDG", "0", "\\d{1,2}"},
            {"TURN", "0", BOOLEAN}, {"ARC", "DATA", "DATA|LEVEL"}, {"NJDG", "0", BOOLEAN}, {"CCHK", "0", BOOLEAN}};

    private final Map<String, String> system = new LinkedHashMap<>();
    private String function = "AC";
    private double level = 500;
    private double high = 1e-3;
    private double low;
    private double ramp;
    private double fall;
    private double frequency = 50;
    private double testTime = 1;
    private final String[] channels = new String[8];
    /** start of the running test in ms; 0 when the output is off */
    private long start;
    private String held = "0,0.0,0.0000e+00";

    public HipotCommands() {
        for (String[] setting : SETTINGS) {
            system.put(setting[0], setting[1]);
        }
        Arrays.fill(channels, "LOW");
    }

    @Override
    public boolean accepts(String model) {
        return model.startsWith("ST9201");
    }

    @Override
    public boolean handle(String command, Instrument instrument) {
        switch (command) {
            case ":SOUR:SAFE:START":
                start = System.currentTimeMillis();
                return true;
            case ":SOUR:SAFE:STOP":
                if (start != 0) {
                    held = reading();
                }
                start = 0;
                return true;
            case ":TEST:FETCH2?":
                instrument.reply(start != 0 ? reading() : held);
                return true;
            default:
        }
        Matcher step = STEP.matcher(command);
        if (step.matches()) {
            function = step.group(1);
            if (step.group(3).equals("?")) {
                if (!step.group(2).equals("LEV")) {
                    return false;
                }
                instrument.reply(String.format(Locale.ROOT, "%.0f", level));
                return true;
            }
            return setStep(step.group(2), step.group(4).trim());
        }
        if (command.startsWith(":SYST:")) {
            String[] parts = command.substring(6).split("\\s+", 2);
            String name = parts[0].replace("?", "");
            if (!system.containsKey(name)) {
                return false;
            }
            if (parts[0].endsWith("?")) {
                instrument.reply(system.get(name));
            } else if (parts.length > 1) {
                setSystem(name, parts[1].trim().toUpperCase(Locale.ROOT));
            }
            return true;
        }
        return false;
    }

    private boolean setStep(String setting, String value) {
        if (setting.equals("CHAN")) {
            String[] channel = value.split(":");
            channels[Integer.parseInt(channel[0]) - 1] = channel[1];
            return true;
        }
        double number = Double.parseDouble(value);
        switch (setting) {
            case "LEV": level = number; break;
            case "LIM:HIGH": high = number; break;
            case "LIM:LOW": low = number; break;
            case "TIME:RAMP": ramp = number; break;
            case "TIME:FALL": fall = number; break;
            case "FREQ": frequency = number; break;
            case "TIME:TEST": testTime = number; break;
            default: return false;
        }
        return true;
    }

    private void setSystem(String name, String value) {
        for (String[] setting : SETTINGS) {
            if (setting[0].equals(name) && value.matches(setting[2])) {
                system.put(name, value);
            }
        }
    }

    private boolean on(String name) {
        return system.get(name).equals("1") || system.get(name).equals("ON");
    }

    private double seconds(String name) {
        return system.get(name).equals("OFF") ? 0 : Double.parseDouble(system.get(name));
    }

    /**
     * @return the reading now: the voltage rises over the ramp time after start delay 1, then stays
     *         for the test time (0: until stopped). Limits are judged after the ramp (during it too
     *         with ramp judgement on); a fail or the end of the test time switches the output off.
     */
    String reading() {
        double t = (System.currentTimeMillis() - start) / 1000.0 - seconds("SDLY1");
        if (t < 0) {
            return "1,0.0,0.0000e+00";
        }
        boolean ramping = t < ramp;
        double voltage = ramping ? level * t / ramp : level;
        double value = measure(voltage, ramping ? level / ramp : 0);
        int status = 1;
        if (!ramping || on("RJUD")) {
            status = high > 0 && value > high ? 3 : low > 0 && value < low ? 4 : 1;
        }
        if (status == 1 && !ramping && testTime > 0 && t >= ramp + testTime) {
            status = 2;
        }
        String reading = String.format(Locale.ROOT, "%d,%.1f,%.4e", status, voltage, value);
        if (status != 1) {
            held = reading;
            start = 0;
        }
        return reading;
    }

    /**
     * @param rising the voltage's rise in V/s
     * @return the current in A (AC: through resistance and capacitances; DC: through the resistance
     *         and the charging current while rising), or for IR the resistance in Ω. Offset on
     *         subtracts the test leads' current.
     */
    private double measure(double voltage, double rising) {
        double leads = on("OFFSET") ? 0 : C_LEADS;
        switch (function) {
            case "AC":
                double w = 2 * Math.PI * frequency;
                return voltage * Math.hypot(1 / R_PART, w * (C_PART + leads));
            case "DC":
                return voltage / R_PART + (C_PART + leads) * rising;
            default:
                return voltage > 0 ? R_PART : 0;
        }
    }
}
