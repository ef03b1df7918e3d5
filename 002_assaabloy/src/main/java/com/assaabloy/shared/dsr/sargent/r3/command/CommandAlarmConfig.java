/*
 * Builds a CMD_ALARMCONFIGURE command whose payload is the alarm list as AlarmConfigFieldParser
 * encodes it.
 */
package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.AlarmConfigFieldParser;
import com.assaabloy.shared.dsr.sargent.xml.Alarm;

import java.util.List;

/**
 * Sets how the lock reports alarms: the payload of AlarmConfigFieldParser.
 */
public class CommandAlarmConfig extends SimpleCommand {
    private final AlarmConfigFieldParser alarms;

    /**
     * Wraps the list in a parser, so both constructors end up holding a parser.
     */
    public CommandAlarmConfig(List<Alarm> alarms) {
        this(new AlarmConfigFieldParser(alarms));
    }

    public CommandAlarmConfig(AlarmConfigFieldParser alarms) {
        this.alarms = alarms;
    }

    /**
     * Reads the alarms back through the parser rather than keeping a separate copy.
     */
    public List<Alarm> getAlarms() {
        return alarms.getValue();
    }

    @Override
    public CmdCommand getCommand() {
        return CmdCommand.CMD_ALARMCONFIGURE;
    }

    @Override
    public byte[] toByteArray() {
        // Framed as the length byte, the code and then the parser's bytes.
        return toByteArray(alarms.toByteArray());
    }
}
