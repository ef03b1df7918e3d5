/*
 * Part of the stand-in for the measuring instruments (stubs/instrument): the commands of the DC
 * bias current sources (ST1771, ST1778A) that the meter application drives on its second port.
 */
package stubs.instrument;

/**
 * PARA:CURR sets the current in A, *STA switches the output on, *STO off; none of them answers.
 * The current that flows is shared with the LCR meters of the same process (LcrMeterCommands):
 * an inductor under test loses inductance as the bias current grows.
 */
public class DcBiasSourceCommands implements CommandSet {

    private static volatile double outputCurrent;

    private double current;

    /**
     * @return the current the source drives through the component under test, in A (0 when off).
     */
    public static double outputCurrent() {
        return outputCurrent;
    }

    @Override
    public boolean accepts(String model) {
        return model.startsWith("ST177");
    }

    @Override
    public boolean handle(String command, Instrument instrument) {
        if (command.startsWith("PARA:CURR ")) {
            try {
                current = LcrMeterCommands.number(command.substring(10));
            } catch (NumberFormatException e) {
                System.err.println("DC bias source stand-in: refused " + command);
            }
        } else if (command.equals("*STA")) {
            outputCurrent = current;
        } else if (command.equals("*STO")) {
            outputCurrent = 0;
        } else {
            return false;
        }
        return true;
    }
}
