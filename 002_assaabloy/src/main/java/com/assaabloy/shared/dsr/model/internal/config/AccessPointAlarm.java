package com.assaabloy.shared.dsr.model.internal.config;

import com.assaabloy.shared.dsr.model.internal.PersistenceBase;

import lombok.Getter;
import lombok.Setter;

/**
 * How one door reports one alarm (the alarm mode byte of CMD_ALARMCONFIGURE).
 */
@Getter
@Setter
public class AccessPointAlarm extends PersistenceBase {
    private static final long serialVersionUID = 1L;
    private AlarmDefinition alarm;
    private Integer alarmMode;
}
