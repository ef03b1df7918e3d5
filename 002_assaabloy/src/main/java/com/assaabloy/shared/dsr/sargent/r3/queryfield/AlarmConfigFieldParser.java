/*
 * Converts between a list of Alarm objects and the wire form of alarm settings, where each alarm
 * is a code byte followed by a mode byte. loadFromByteArray replaces the held list with a new one,
 * and toByteArray writes the held list back in the same order.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.sargent.exception.UnparsableDataException;
import com.assaabloy.shared.dsr.sargent.r3.generated.AlarmID;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;
import com.assaabloy.shared.dsr.sargent.xml.Alarm;

import java.util.ArrayList;
import java.util.List;

/**
 * Alarm settings: two bytes each, the alarm code and the alarm mode.
 */
public class AlarmConfigFieldParser implements FieldParser<List<Alarm>> {
    private List<Alarm> value;

    public AlarmConfigFieldParser() {
    }

    public AlarmConfigFieldParser(List<Alarm> value) {
        this.value = value;
    }

    @Override
    public List<Alarm> getValue() {
        return value;
    }

    @Override
    public void loadFromByteArray(byte[] data) {
        // An odd length would leave a code without its mode, so it is rejected before any list is
        // built, and the held value stays as it was.
        if (data.length % 2 != 0) {
            throw new UnparsableDataException("Alarm settings need two bytes each, got " + data.length);
        }
        value = new ArrayList<>();
        for (int i = 0; i < data.length; i += 2) {
            // Both bytes are read unsigned, so 0xFF gives 255. A code beyond the AlarmID table
            // becomes a null alarm id rather than an error.
            value.add(new Alarm(AlarmID.intToEnum(ByteUtils.unsignedByteToInt(data[i])),
                    ByteUtils.unsignedByteToInt(data[i + 1])));
        }
    }

    @Override
    public byte[] toByteArray() {
        byte[] result = new byte[2 * value.size()];
        for (int i = 0; i < value.size(); i++) {
            // Every held alarm needs a non-null id, or this throws NullPointerException. For
            // example, DOORAJAR with mode 2 gives the bytes {1, 2}.
            result[2 * i] = ByteUtils.intToByte(value.get(i).getAlarmId().ordinal());
            result[2 * i + 1] = ByteUtils.intToByte(value.get(i).getAlarmMode());
        }
        return result;
    }
}
