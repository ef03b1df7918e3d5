package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.sargent.SargentPersistenceBase;

import lombok.Getter;
import lombok.Setter;

/**
 * A numbered group of schedule exceptions a user of a lock belongs to.
 */
@Getter
@Setter
public class ExceptionGroup extends SargentPersistenceBase {

	private static final long serialVersionUID = 1L;

	private Integer exceptionGroupNumber;
}
