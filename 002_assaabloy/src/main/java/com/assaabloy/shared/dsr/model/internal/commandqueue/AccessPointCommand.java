package com.assaabloy.shared.dsr.model.internal.commandqueue;

import java.io.Serializable;

/**
 * A command addressed to one access point, as the door agent handles it.
 */
public class AccessPointCommand implements Serializable {

	private static final long serialVersionUID = 1L;
}
