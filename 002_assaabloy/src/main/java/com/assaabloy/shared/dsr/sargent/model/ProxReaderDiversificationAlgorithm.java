package com.assaabloy.shared.dsr.sargent.model;

/**
 * How a prox descriptor diversifies its key.
 */
public enum ProxReaderDiversificationAlgorithm {
	NONE,
	NXP_AN10922,
	HID
}
