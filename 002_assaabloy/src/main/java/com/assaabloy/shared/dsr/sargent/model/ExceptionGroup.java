package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.sargent.SargentPersistenceBase;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A numbered group of schedule exceptions a user of a lock belongs to (table exceptiongroup).
 */
@Entity
@Table(name = "exceptiongroup")
@Getter
@Setter
public class ExceptionGroup extends SargentPersistenceBase {

	private static final long serialVersionUID = 1L;

	private Integer exceptionGroupNumber;
}
