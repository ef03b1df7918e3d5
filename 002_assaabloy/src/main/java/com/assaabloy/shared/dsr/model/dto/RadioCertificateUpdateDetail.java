package com.assaabloy.shared.dsr.model.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A certificate to load into a lock's radio: its name there, its size and the controller slot it
 * comes from.
 */
@Getter
@Setter
public class RadioCertificateUpdateDetail {

	private String aliasInRadio;
	private int size;
	private int controllerSlot;
}
