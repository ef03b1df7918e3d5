package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.sargent.SargentPersistenceBase;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * How many more times a one-time user of a door may pass (table usecount).
 */
@Entity
@Table(name = "usecount")
@Getter
@Setter
public class UseCount extends SargentPersistenceBase {

	private static final long serialVersionUID = 1L;

	private String doorId;
	private String userId;
	private Integer value;
}
