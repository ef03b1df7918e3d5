package com.assaabloy.shared.dsr.model.internal.config;

import com.assaabloy.shared.dsr.model.internal.PersistenceBase;

import lombok.Getter;
import lombok.Setter;

/**
 * A system limit of one door: the value to set and the most the lock allows, both as decimal
 * text.
 */
@Getter
@Setter
public class AccessPointSystemConfig extends PersistenceBase {
    private static final long serialVersionUID = 1L;
    private SystemConfig systemConfig;
    private String systemConfigValue;
    private String sysConfigMaxValue;

    /**
     * The limit code of the system config.
     */
    public Integer getCode() {
        return systemConfig.getConfigCode();
    }
}
