package com.assaabloy.shared.dsr.model.internal;

import java.io.Serializable;
import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;

/**
 * One battery level reading of a lock, as the battery search returns it.
 */
@Getter
@Setter
public class Battery implements Serializable {

	private static final long serialVersionUID = 1L;

	private String voltage;

	private Timestamp log_timestamp;

	private String lock_id;
}
