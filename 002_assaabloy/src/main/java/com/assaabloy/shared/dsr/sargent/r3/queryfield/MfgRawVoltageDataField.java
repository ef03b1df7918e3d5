/*
 * Builds and reads the five-byte MFG voltage answer: the CMDMFG_ADCS code at byte 0, the battery
 * reading at bytes 1–2 and the auxiliary power reading at bytes 3–4. Both readings stay raw
 * integers, with no conversion to volts.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.sargent.exception.UnparsableDataException;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdMfgCommand;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

/**
 * The lock's answer to CMDMFG_ADCS (has-data MFG): the CmdMfgCommand code, then the battery
 * voltage and the auxiliary power input as raw converter readings, two bytes each.
 */
public class MfgRawVoltageDataField implements FieldParser<MfgRawVoltageDataField> {
    private int batteryVoltage;
    private int auxiliaryPowerInput;

    public MfgRawVoltageDataField() {
    }

    public MfgRawVoltageDataField(int batteryVoltage, int auxiliaryPowerInput) {
        this.batteryVoltage = batteryVoltage;
        this.auxiliaryPowerInput = auxiliaryPowerInput;
    }

    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    public int getAuxiliaryPowerInput() {
        return auxiliaryPowerInput;
    }

    @Override
    public MfgRawVoltageDataField getValue() {
        return this;
    }

    @Override
    public void loadFromByteArray(byte[] data) {
        // One command byte plus two two-byte readings gives the minimum of 5. Longer input is
        // accepted and its extra bytes are ignored, and byte 0 is not checked against the command
        // code.
        if (data.length < 5) {
            throw new UnparsableDataException("Voltages need 5 bytes, got " + data.length);
        }
        batteryVoltage = (int) ByteUtils.unsignedToLong(data, 1, 2);
        auxiliaryPowerInput = (int) ByteUtils.unsignedToLong(data, 3, 2);
    }

    @Override
    public byte[] toByteArray() {
        byte[] result = new byte[5];
        result[0] = ByteUtils.intToByte(CmdMfgCommand.CMDMFG_ADCS.ordinal());
        // Two bytes of each converted value fill the exact slots that loadFromByteArray reads back
        // from offsets 1 and 3.
        System.arraycopy(ByteUtils.intToByteArray(batteryVoltage), 0, result, 1, 2);
        System.arraycopy(ByteUtils.intToByteArray(auxiliaryPowerInput), 0, result, 3, 2);
        return result;
    }
}
