package com.assaabloy.shared.dsr.model.internal.log;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A battery level reading; the property names are the battery level table's column names, so a
 * native query fills it by alias.
 */
@Getter
@Setter
public class BatteryDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String dsr_lock_id;

	private Date dsr_log_timestamp;

	private String dsr_voltage;
}
