package com.assaabloy.shared.dsr.sargent.model;

/**
 * How a prox descriptor talks to a card.
 */
public enum ProxReaderCommunicationMode {
	PLAIN,
	MACED,
	ENCRYPTED
}
