package com.assaabloy.shared.dsr.util;

import org.apache.logging.log4j.Level;

/**
 * A table model that shows the service's log events of at least a minimum level.
 */
public interface DsrAppendable<T> {

	void setMinimumLevel(Level level);
}
