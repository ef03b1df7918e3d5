package com.assaabloy.shared.dsr.sargent.model;

/**
 * The kinds of card a reader's prox descriptor reads; the ordinal is the code in the descriptor.
 */
public enum ProxReaderCardType {
	PROXREADERCARDTYPE_NONE,
	PROXREADERCARDTYPE_MIFARE_CLASSIC,
	PROXREADERCARDTYPE_MIFARE_CLASSIC_4K,
	PROXREADERCARDTYPE_MIFARE_CLASSIX_1K_4K,
	PROXREADERCARDTYPE_MIFARE_DESFIRE_EV1,
	PROXREADERCARDTYPE_PIV
}
