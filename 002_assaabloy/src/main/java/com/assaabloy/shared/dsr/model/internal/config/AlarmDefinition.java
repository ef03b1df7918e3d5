package com.assaabloy.shared.dsr.model.internal.config;

import lombok.Getter;
import lombok.Setter;

/**
 * An alarm a lock can raise: its R3 alarm code and its name.
 */
@Getter
@Setter
public class AlarmDefinition {
    private Integer alarmCode;
    private String alarmName;
}
