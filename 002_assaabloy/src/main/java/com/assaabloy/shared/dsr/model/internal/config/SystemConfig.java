package com.assaabloy.shared.dsr.model.internal.config;

import lombok.Getter;
import lombok.Setter;

/**
 * A system limit: its R3 limit code and its name.
 */
@Getter
@Setter
public class SystemConfig {
    private Integer configCode;
    private String configName;
}
