package com.assaabloy.shared.dsr.sargent.model;

/**
 * How a prox descriptor authenticates to a card.
 */
public enum ProxReaderAuthenticationMode {
	NONE,
	KEY_A,
	KEY_B,
	DIVERSIFIED
}
