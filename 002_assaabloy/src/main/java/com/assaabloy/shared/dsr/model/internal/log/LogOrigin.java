package com.assaabloy.shared.dsr.model.internal.log;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import lombok.Getter;
import lombok.Setter;

/**
 * Where a log entry comes from: the access point (or controller) id and its kind.
 */
@Embeddable
@Getter
@Setter
public class LogOrigin implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "originid")
	private String originId;

	@Enumerated(EnumType.STRING)
	@Column(name = "logorigintype")
	private LogOriginType logOriginType;
}
