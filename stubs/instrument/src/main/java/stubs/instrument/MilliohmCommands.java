/*
 * Part of the stand-in for the measuring instruments (stubs/instrument): the commands of the
 * milliohm meters (ST25..). The meter measures a simulated copper sample: about 12 mOhm at 20 °C,
 * its resistance following the sample's temperature, which drifts slowly around 23 °C. Each
 * reading is computed from the settings (function, range, speed, measurement mode, trigger delay,
 * display): the noise and resolution they give and the time it takes; over range it reads 9.9E37.
 * With FETCH:AUTO ON the meter sends each reading itself; with the internal trigger as well, it
 * measures continuously.
 */
package stubs.instrument;

import java.util.Locale;
import java.util.Random;

public class MilliohmCommands implements CommandSet {

    /** the ranges' full scales, as the meter names them in "FUNC:IMP:RES:RANG" */
    private static final double[] RANGES = {0.02, 0.2, 2, 20, 200, 2e3, 2e4, 1e5, 1e6, 1e8, 1e9};
    private static final String[] SPEEDS = {"FAST", "MED", "SLOW1", "SLOW2"};
    /** measurement time per speed, in ms */
    private static final int[] SPEED_MS = {10, 20, 40, 80};
    private static final String[] FUNCTIONS = {"R", "RT", "LPR", "LPRT", "T"};
    private static final double OVERFLOW = 9.9e37;

    private static final double SAMPLE_OHM_AT_20 = 0.0120;
    private static final double COPPER_PER_KELVIN = 0.00393;

    private final Random noise = new Random(2515);
    private final long switchedOn = System.currentTimeMillis();

    private volatile String function = "R";
    private volatile int speed = 1;
    private volatile boolean slowMeasMode = true;
    private volatile boolean autoRange = true;
    private volatile double range = RANGES[0];
    private volatile boolean autoDelay = true;
    private volatile double delaySeconds = 0;
    private volatile boolean display = true;
    private volatile boolean busTrigger = false;
    private volatile boolean fetchAuto = false;
    private Thread freeRun;

    @Override
    public boolean accepts(String model) {
        return model.startsWith("ST25");
    }

    @Override
    public boolean handle(String command, Instrument instrument) {
        String upper = command.toUpperCase(Locale.ROOT);
        String argument = command.contains(" ") ? command.substring(command.indexOf(' ') + 1).trim() : "";
        String header = command.contains(" ") ? upper.substring(0, upper.indexOf(' ')) : upper;
        switch (header) {
            case "FUNC:IMP?":
                instrument.reply(function);
                break;
            case "FUNC:IMP":
                for (String known : FUNCTIONS) {
                    if (known.equalsIgnoreCase(argument)) {
                        function = known;
                    }
                }
                break;
            case "FUNC:IMP:RES:RANG?":
                instrument.reply(rangeName(autoRange ? autoRange(resistance(temperature())) : range));
                break;
            case "FUNC:IMP:RES:RANG":
                Double fullScale = value(argument);
                if (fullScale != null) {
                    range = RANGES[nearestRange(fullScale)];
                    autoRange = false;
                }
                break;
            case "FUNC:IMP:RES:RANG:AUTO?":
                instrument.reply(autoRange ? "1" : "0");
                break;
            case "FUNC:IMP:RES:RANG:AUTO":
                autoRange = on(argument);
                break;
            case "APER?":
                instrument.reply(SPEEDS[speed]);
                break;
            case "APER":
                for (int i = 0; i < SPEEDS.length; i++) {
                    if (SPEEDS[i].equalsIgnoreCase(argument)) {
                        speed = i;
                    }
                }
                break;
            case "FUNC:MEASMODE?":
                instrument.reply(slowMeasMode ? "SLOW" : "FAST");
                break;
            case "FUNC:MEASMODE":
                slowMeasMode = argument.equalsIgnoreCase("SLOW");
                break;
            case "TRIG:DEL:AUTO?":
                instrument.reply(autoDelay ? "1" : "0");
                break;
            case "TRIG:DEL:AUTO":
                autoDelay = on(argument);
                break;
            case "TRIG:DEL":
                Double delay = value(argument);
                if (delay != null) {
                    delaySeconds = delay;
                    autoDelay = false;
                }
                break;
            case "DISP:STAT?":
                instrument.reply(display ? "ON" : "OFF");
                break;
            case "DISP:STAT":
                display = on(argument);
                break;
            case "DISP:PAGE":
                break;
            case "FETCH:AUTO":
                fetchAuto = on(argument);
                freeRun(instrument);
                break;
            case "TRIG:SOUR":
                busTrigger = argument.equalsIgnoreCase("BUS");
                freeRun(instrument);
                break;
            case "*TRG":
                instrument.reply(measure());
                break;
            case "TRIG":
                String reading = measure();
                if (fetchAuto) {
                    instrument.reply(reading);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * With FETCH:AUTO ON and the internal trigger the meter measures continuously and sends each
     * reading, until the trigger source is the bus again, or the pty closes (the thread that reads
     * the commands ends).
     */
    private synchronized void freeRun(Instrument instrument) {
        if (!fetchAuto || busTrigger || (freeRun != null && freeRun.isAlive())) {
            return;
        }
        Thread commands = Thread.currentThread();
        freeRun = new Thread(() -> {
            while (fetchAuto && !busTrigger && commands.isAlive()) {
                instrument.reply(measure());
            }
        }, "milliohm meter free run");
        freeRun.setDaemon(true);
        freeRun.start();
    }

    /**
     * Takes one measurement: waits the trigger delay and the measurement time, then answers "R",
     * "R,T" or "T" as the function asks.
     */
    private String measure() {
        pause((long) (delaySeconds * 1000 * (autoDelay ? 0 : 1)) + SPEED_MS[speed] * (slowMeasMode ? 2 : 1) + (display ? 5 : 0));
        double temperature = temperature() + gaussian(0.02);
        double ohm = resistance(temperature);
        double fullScale = autoRange ? autoRange(ohm) : range;
        // low power: a tenth of the test current, so ten times the noise
        double lowPower = function.startsWith("LPR") ? 10 : 1;
        double resolution = fullScale / (speed == 0 ? 2000 : 20000);
        ohm += gaussian(resolution * lowPower * (slowMeasMode ? 0.5 : 1) / (speed + 1));
        ohm = ohm > fullScale ? OVERFLOW : Math.round(ohm / resolution) * resolution;
        String r = String.format(Locale.ROOT, "%+.5E", ohm);
        String t = String.format(Locale.ROOT, "%+.5E", Math.round(temperature * 10) / 10.0);
        switch (function) {
            case "T":
                return t;
            case "RT":
            case "LPRT":
                return r + "," + t;
            default:
                return r;
        }
    }

    /** the sample's temperature: 23 °C, one degree up and down over four minutes */
    private double temperature() {
        return 23 + Math.sin((System.currentTimeMillis() - switchedOn) / 240000.0 * 2 * Math.PI);
    }

    private static double resistance(double temperature) {
        return SAMPLE_OHM_AT_20 * (1 + COPPER_PER_KELVIN * (temperature - 20));
    }

    private synchronized double gaussian(double sigma) {
        return noise.nextGaussian() * sigma;
    }

    private static double autoRange(double ohm) {
        for (double fullScale : RANGES) {
            if (ohm <= fullScale * 0.95) {
                return fullScale;
            }
        }
        return RANGES[RANGES.length - 1];
    }

    private static int nearestRange(double ohm) {
        int nearest = 0;
        for (int i = 0; i < RANGES.length; i++) {
            if (Math.abs(Math.log(RANGES[i] / ohm)) < Math.abs(Math.log(RANGES[nearest] / ohm))) {
                nearest = i;
            }
        }
        return nearest;
    }

    /** "20m", "2", "2k", "1000k": as the application's range list writes them */
    private static String rangeName(double fullScale) {
        if (fullScale < 1) {
            return strip(fullScale * 1000) + "m";
        }
        return fullScale < 1000 ? strip(fullScale) : strip(fullScale / 1000) + "k";
    }

    private static String strip(double number) {
        return new java.math.BigDecimal(number).round(new java.math.MathContext(6)).stripTrailingZeros().toPlainString();
    }

    /** a number with an optional SI prefix: "20m", "2k", "0.5", "1M"; null if it is none */
    private static Double value(String text) {
        String number = text.trim();
        double factor = 1;
        if (number.endsWith("m")) {
            factor = 1e-3;
        } else if (number.endsWith("k") || number.endsWith("K")) {
            factor = 1e3;
        } else if (number.endsWith("M")) {
            factor = 1e6;
        }
        if (factor != 1) {
            number = number.substring(0, number.length() - 1);
        }
        try {
            return Double.parseDouble(number) * factor;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean on(String argument) {
        return argument.equalsIgnoreCase("ON") || argument.equals("1");
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
