package com.assaabloy.shared.dsr.model.internal.config;

import com.assaabloy.shared.dsr.model.internal.PersistenceBase;

import lombok.Getter;
import lombok.Setter;

/**
 * A configuration item set for one door, with the door's value as text.
 */
@Getter
@Setter
public class AccessPointConfigItem extends PersistenceBase {
    private static final long serialVersionUID = 1L;
    private ConfigItem configItem;
    private String value;
}
