package com.assaabloy.shared.dsr.sargent.model;

/**
 * Which data of a card a prox descriptor takes.
 */
public enum ProxReaderCardDataType {
	NONE,
	CARD_SERIAL_NUMBER,
	PACS_DATA,
	FILE_DATA
}
