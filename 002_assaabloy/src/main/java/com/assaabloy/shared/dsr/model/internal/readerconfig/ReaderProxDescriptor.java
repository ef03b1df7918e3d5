package com.assaabloy.shared.dsr.model.internal.readerconfig;

import lombok.Getter;
import lombok.Setter;

/**
 * The prox descriptor table of the reader behind a door's lock.
 */
@Getter
@Setter
public class ReaderProxDescriptor {

	private String id;
	/** The door's id. */
	private String door;
	/** The descriptors, each an array of fields (see DescriptorEnums.DescriptorItemId). */
	private java.util.List<String[]> descriptors = new java.util.ArrayList<>();
}
