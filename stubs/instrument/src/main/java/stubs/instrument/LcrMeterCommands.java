/*
 * Part of the stand-in for the measuring instruments (stubs/instrument): the commands of the LCR
 * meters (ST28xx) that the meter application's LCR template sends. The meter measures a component
 * of its own, a series R-L-C network in a test fixture, and computes each reading from its
 * settings: function, range, frequency, level, DC bias voltage, the DC bias current of a source
 * in the same process (DcBiasSourceCommands), the fixture corrections and the comparator.
 */
package stubs.instrument;

import java.nio.file.Paths;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Queries answer one line each: *TRG and FETC? a reading "value1,value2,status[,bin]" ("dcr" has
 * one value), FUNC:IMP?, FUNC:IMP:RANG?, FUNC:IMP:RANG:AUTO?, APER?, FREQ?, VOLT?, BIAS:VOLT?
 * their settings. Settings answer nothing. The bin is sent while the comparator is on: the first
 * of bins 1..9 whose limits hold the compared value, 0 when none does.
 */
public class LcrMeterCommands implements CommandSet {

    /** The component: resistance, inductance, capacitance and insulation resistance. */
    static final double R0 = 1.0, L0 = 100e-6, C0 = 1e-6, R_LEAK = 100e6;
    /** Bias voltage that halves the capacitance, bias current that halves the inductance. */
    static final double V_HALF = 10, I_HALF = 3;
    /** The fixture: stray capacitance across it, residual resistance and inductance in series. */
    static final double C_STRAY = 10e-12, R_RESIDUAL = 0.02, L_RESIDUAL = 50e-9;
    static final double[] RANGES = {10, 30, 100, 300, 1000, 3000, 10000, 30000, 100000};
    static final String[] CODES = {"cpd", "cpq", "cpg", "cprp", "csd", "csq", "csrs", "lpd", "lpq", "lpg", "lprp",
            "lsd", "lsq", "lsrs", "rx", "ztd", "ztr", "gb", "ytd", "ytr", "dcr"};
    private static final Pattern NUMBER = Pattern.compile("\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)\\s*(.?)");

    private String function = "cpd";
    private String aperture = "MED";
    private boolean autoRange = true;
    private double range = 100;
    private double frequency = 1000;
    private double maxFrequency;
    private double levelVolt = 1;
    private double levelCurrent = 0.01;
    private boolean currentLevel;
    private double bias;
    private boolean comparator;
    private boolean percentTolerance = true;
    private boolean swap;
    private double nominal;
    private final double[][] bins = new double[9][];
    private boolean openMeasured, shortMeasured, openOn, shortOn;
    private String lastReading;

    @Override
    public boolean accepts(String model) {
        maxFrequency = model.startsWith("ST2826") ? 5e6 : model.startsWith("ST2827") ? 1e6 : 1e5;
        return model.startsWith("ST28");
    }

    @Override
    public boolean handle(String command, Instrument instrument) {
        try {
            return execute(command, instrument);
        } catch (RuntimeException e) {
            // a parameter the meter cannot read, e.g. "VOLT V": refused, the setting stays
            System.err.println("LCR meter stand-in: refused " + command + ": " + e);
            return true;
        }
    }

    private boolean execute(String command, Instrument instrument) {
        String[] parts = command.split(" ", 2);
        String header = parts[0].toUpperCase(Locale.ROOT);
        String value = parts.length > 1 ? parts[1].trim() : "";
        switch (header) {
            case "*TRG":
                lastReading = measure();
                instrument.reply(lastReading);
                return true;
            case "TRIG":
                lastReading = measure();
                return true;
            case "FETC?":
                instrument.reply(lastReading != null ? lastReading : measure());
                return true;
            case "FUNC:IMP?":
                instrument.reply(function);
                return true;
            case "FUNC:IMP:RANG:AUTO?":
                instrument.reply(autoRange ? "1" : "0");
                return true;
            case "FUNC:IMP:RANG?":
                instrument.reply(String.valueOf((long) rangeInUse(impedance())));
                return true;
            case "APER?":
                instrument.reply(aperture);
                return true;
            case "FREQ?":
                instrument.reply(format(frequency));
                return true;
            case "VOLT?":
                instrument.reply(format(levelVolt));
                return true;
            case "BIAS:VOLT?":
                instrument.reply(format(bias));
                return true;
            case "FUNC:IMP":
                String code = value.toLowerCase(Locale.ROOT);
                for (String known : CODES) {
                    if (known.equals(code)) {
                        function = code;
                    }
                }
                return true;
            case "FUNC:IMP:RANG":
                range = number(value);
                autoRange = false;
                return true;
            case "FUNC:IMP:RANG:AUTO":
                autoRange = value.equalsIgnoreCase("ON");
                return true;
            case "APER":
                aperture = value.split(",")[0].toUpperCase(Locale.ROOT);
                return true;
            case "FREQ":
                frequency = Math.max(20, Math.min(maxFrequency, number(value)));
                return true;
            case "VOLT":
                levelVolt = number(value);
                currentLevel = false;
                return true;
            case "CURR":
                levelCurrent = number(value);
                currentLevel = true;
                return true;
            case "BIAS:VOLT":
                bias = number(value);
                return true;
            case "COMP":
                comparator = value.equalsIgnoreCase("ON");
                return true;
            case "COMP:MODE":
                percentTolerance = value.equalsIgnoreCase("PTOL");
                return true;
            case "COMP:SWAP":
                swap = value.equalsIgnoreCase("ON");
                return true;
            case "COMP:TOL:NOM":
                nominal = number(value);
                return true;
            case "COMP:BIN:CLE":
                java.util.Arrays.fill(bins, null);
                return true;
            case "CORR:OPEN":
                openMeasured = true;
                return true;
            case "CORR:SHOR":
                shortMeasured = true;
                return true;
            case "CORR:OPEN:STAT":
                openOn = value.equalsIgnoreCase("ON");
                return true;
            case "CORR:SHOR:STAT":
                shortOn = value.equalsIgnoreCase("ON");
                return true;
            case "TRIG:SOUR":
            case "DISP:PAGE":
                return true;
            default:
                if (header.startsWith("COMP:TOL:BIN")) {
                    String[] limits = value.split(",");
                    bins[Integer.parseInt(header.substring(12)) - 1] = new double[]{number(limits[0]), number(limits[1])};
                    return true;
                }
                return false;
        }
    }

    /**
     * @return the impedance the meter sees at its frequency, {real, imaginary} in ohm.
     */
    double[] impedance() {
        double w = 2 * Math.PI * frequency;
        double acVolt = levelVolt;
        if (currentLevel) {
            acVolt = 0;
            double[] z = component(w, 0);
            acVolt = levelCurrent * Math.hypot(z[0], z[1]);
        }
        double[] z = component(w, acVolt);
        if (!(openMeasured && openOn)) {
            // the fixture's stray capacitance lies across the component
            z = inverse(add(inverse(z), new double[]{0, w * C_STRAY}));
        }
        if (!(shortMeasured && shortOn)) {
            z = add(z, new double[]{R_RESIDUAL, w * L_RESIDUAL});
        }
        return z;
    }

    /**
     * The component: the loss resistance grows with the AC level, the capacitance with the AC
     * level and falls with the DC bias voltage, the inductance falls with the DC bias current.
     */
    private double[] component(double w, double acVolt) {
        double current = DcBiasSourceCommands.outputCurrent();
        double l = L0 / (1 + (current / I_HALF) * (current / I_HALF));
        double c = C0 * (1 + 0.05 * acVolt) / (1 + (bias / V_HALF) * (bias / V_HALF));
        double[] capacitor = inverse(new double[]{1 / R_LEAK, w * c});
        return add(capacitor, new double[]{R0 * (1 + 0.1 * acVolt), w * l});
    }

    /**
     * @return the range the meter measures in: the fixed one, or the smallest that holds |Z|.
     */
    double rangeInUse(double[] z) {
        if (!autoRange) {
            return range;
        }
        double magnitude = Math.hypot(z[0], z[1]);
        for (double candidate : RANGES) {
            if (magnitude <= candidate) {
                return candidate;
            }
        }
        return RANGES[RANGES.length - 1];
    }

    /**
     * One reading of the function's parameters; the range's resolution (1e-5 of the range)
     * rounds the impedance first.
     */
    String measure() {
        double[] z = impedance();
        double resolution = rangeInUse(z) * 1e-5;
        z = new double[]{Math.round(z[0] / resolution) * resolution, Math.round(z[1] / resolution) * resolution};
        double[] y = inverse(z);
        double w = 2 * Math.PI * frequency;
        double q = Math.abs(z[1]) / z[0];
        double first;
        double second;
        switch (function.substring(0, 2)) {
            case "cp": first = y[1] / w; break;
            case "cs": first = -1 / (w * z[1]); break;
            case "lp": first = -1 / (w * y[1]); break;
            case "ls": first = z[1] / w; break;
            default: first = Double.NaN;
        }
        switch (function) {
            case "rx": first = z[0]; second = z[1]; break;
            case "ztd": case "ztr": first = Math.hypot(z[0], z[1]); second = Math.atan2(z[1], z[0]); break;
            case "gb": first = y[0]; second = y[1]; break;
            case "ytd": case "ytr": first = Math.hypot(y[0], y[1]); second = Math.atan2(y[1], y[0]); break;
            case "dcr": first = R0 + R_LEAK; second = Double.NaN; break;
            default:
                String rest = function.substring(2);
                second = rest.equals("d") ? 1 / q : rest.equals("q") ? q : rest.equals("g") ? y[0]
                        : rest.equals("rp") ? 1 / y[0] : z[0];
        }
        if (function.endsWith("td")) {
            second = Math.toDegrees(second);
        }
        String reading = format(first) + (function.equals("dcr") ? "" : "," + format(second)) + ",+0";
        if (comparator) {
            reading += ",+" + bin(swap && !function.equals("dcr") ? second : first);
        }
        return reading;
    }

    private int bin(double value) {
        double deviation = percentTolerance ? (value - nominal) / nominal * 100 : value - nominal;
        for (int i = 0; i < bins.length; i++) {
            if (bins[i] != null && bins[i][0] <= deviation && deviation <= bins[i][1]) {
                return i + 1;
            }
        }
        return 0;
    }

    private static double[] add(double[] a, double[] b) {
        return new double[]{a[0] + b[0], a[1] + b[1]};
    }

    private static double[] inverse(double[] a) {
        double square = a[0] * a[0] + a[1] * a[1];
        return new double[]{a[0] / square, -a[1] / square};
    }

    private static String format(double value) {
        return String.format(Locale.ROOT, "%+.5e", value);
    }

    /**
     * @return the number at the start of the text, scaled by an SI prefix after it (p n u µ m k K
     *         M G); a unit after the number or prefix is ignored: "1.5m", "4.7E-6", "1KHZ", "0.5mA".
     */
    static double number(String text) {
        Matcher matcher = NUMBER.matcher(text);
        if (!matcher.lookingAt()) {
            throw new NumberFormatException(text);
        }
        double value = Double.parseDouble(matcher.group(1));
        String prefix = matcher.group(2).replace('\u00b5', 'u');
        int exponent = prefix.isEmpty() ? -1 : "pnum.kKMG".indexOf(prefix);
        return exponent < 0 ? value : value * Math.pow(10, new int[]{-12, -9, -6, -3, 0, 3, 3, 6, 9}[exponent]);
    }

    /**
     * java stubs.instrument.LcrMeterCommands METER PORT [SOURCE PORT2]: an LCR meter answering on
     * the pty linked at PORT and, in the same process, a DC bias source on PORT2, so that the
     * source's current reaches the meter's readings.
     */
    public static void main(String[] args) throws Exception {
        Instrument meter = Instrument.start(args[0], Paths.get(args[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(meter::close));
        System.out.println(args[0] + " stand-in answering on " + args[1]);
        if (args.length > 3) {
            Instrument source = Instrument.start(args[2], Paths.get(args[3]));
            Runtime.getRuntime().addShutdownHook(new Thread(source::close));
            System.out.println(args[2] + " stand-in answering on " + args[3]);
        }
        Thread.currentThread().join();
    }
}
