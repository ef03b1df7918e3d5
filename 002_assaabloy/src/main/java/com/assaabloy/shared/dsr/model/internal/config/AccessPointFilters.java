package com.assaabloy.shared.dsr.model.internal.config;

import com.assaabloy.shared.dsr.model.internal.PersistenceBase;

import lombok.Getter;
import lombok.Setter;

/**
 * The event filter of one door: target 1 is reporting, any other recording; character i of the
 * bit string is '1' when event i passes.
 */
@Getter
@Setter
public class AccessPointFilters extends PersistenceBase {
    private static final long serialVersionUID = 1L;
    private Integer target;
    private String filtersBitString;
}
