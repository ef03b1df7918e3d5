package com.assaabloy.shared.dsr.sargent.xml;

import com.assaabloy.shared.dsr.sargent.r3.generated.AlarmID;

/**
 * One alarm setting of CMD_ALARMCONFIGURE: the alarm and how the lock reports it.
 */
public class Alarm {
    private final AlarmID alarmId;
    private final Integer alarmMode;

    public Alarm(AlarmID alarmId, Integer alarmMode) {
        this.alarmId = alarmId;
        this.alarmMode = alarmMode;
    }

    public AlarmID getAlarmId() {
        return alarmId;
    }

    public Integer getAlarmMode() {
        return alarmMode;
    }

    @Override
    public String toString() {
        return alarmId + "=" + alarmMode;
    }
}
