/*
 * Turns serial number text into a SerialNumber, choosing the power source from the character at
 * POWER_POSITION.
 */
package com.assaabloy.shared.dsr.sargent.r3;

import com.assaabloy.shared.dsr.sargent.exception.UnparsableDataException;

/**
 * Reads a lock serial number (see SerialNumber).
 */
public final class SerialNumberParser {

    private SerialNumberParser() {
    }

    public static SerialNumber parseSerial(String serialNumber) {
        // The length must exceed BOARD_POSITION, so that this charAt(4) and the later charAt(5) in
        // getTargetCompany both succeed; "ABCDE", of length 5, is rejected.
        if (serialNumber == null || serialNumber.length() <= SerialNumber.BOARD_POSITION) {
            throw new UnparsableDataException("Not a lock serial number: " + serialNumber);
        }
        SerialNumber.Power power;
        switch (serialNumber.charAt(SerialNumber.POWER_POSITION)) {
        case 'P':
            power = SerialNumber.Power.POE;
            break;
        case 'X':
            power = SerialNumber.Power.EXTERNAL_POWER;
            break;
        // Any other character, lowercase 'p' and 'x' included, means batteries.
        default:
            power = SerialNumber.Power.BATTERIES;
            break;
        }
        return new SerialNumber(serialNumber, power);
    }
}
