package com.assaabloy.shared.dsr.model.internal.schedule;

import com.assaabloy.shared.dsr.model.internal.PersistenceBase;

/**
 * A schedule: when authorizations and access-point modes apply.
 */
public class Schedule extends PersistenceBase {

	private static final long serialVersionUID = 1L;
}
