package com.assaabloy.shared.dsr.sargent.model;

/**
 * The kinds of card a reader's prox descriptor reads; the ordinal is the code in the descriptor.
 */
public enum ProxReaderCardType {
	NONE,
	PROX,
	ICLASS,
	MIFARE_CLASSIC,
	MIFARE_DESFIRE,
	SEOS,
	PIV
}
