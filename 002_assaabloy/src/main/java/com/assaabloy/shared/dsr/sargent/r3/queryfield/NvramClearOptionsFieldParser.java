/*
 * Converts between an array of NVRAM clear options and a bit mask in which each option's enum
 * position is its bit number. For example, the options at positions 0 and 3 give mask 9.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.sargent.r3.generated.NvramClearOptions;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The logs to clear as a 16-bit mask, high byte first: bit n set for the option with code n.
 */
public class NvramClearOptionsFieldParser implements FieldParser<NvramClearOptions[]> {
    private NvramClearOptions[] value;

    public NvramClearOptionsFieldParser() {
    }

    public NvramClearOptionsFieldParser(NvramClearOptions... value) {
        this.value = value;
    }

    @Override
    public NvramClearOptions[] getValue() {
        return value;
    }

    @Override
    public void loadFromByteArray(byte[] data) {
        // Decoding walks the enum once in declaration order. The resulting array is therefore in
        // enum order with no repeats, and mask bits that match no option are dropped.
        int mask = ByteUtils.unsignedShortToInt(data);
        List<NvramClearOptions> options = new ArrayList<>();
        for (NvramClearOptions option : NvramClearOptions.values()) {
            if ((mask & 1 << option.ordinal()) != 0) {
                options.add(option);
            }
        }
        value = options.toArray(new NvramClearOptions[0]);
    }

    @Override
    public byte[] toByteArray() {
        // The mask starts at zero, so an empty option array encodes as mask 0. Duplicates in the
        // array set the same bit again, and a null array makes the loop throw
        // NullPointerException.
        int mask = 0;
        for (NvramClearOptions option : value) {
            mask |= 1 << option.ordinal();
        }
        return ByteUtils.intToByteArray(mask);
    }
}
