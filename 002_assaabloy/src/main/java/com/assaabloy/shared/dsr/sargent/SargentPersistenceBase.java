package com.assaabloy.shared.dsr.sargent;

import java.io.Serializable;

/**
 * Base of the module's own stored data (the sargent schema).
 */
public abstract class SargentPersistenceBase implements Serializable {

	private static final long serialVersionUID = 1L;
}
