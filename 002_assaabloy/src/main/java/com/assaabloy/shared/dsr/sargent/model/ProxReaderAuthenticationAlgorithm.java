package com.assaabloy.shared.dsr.sargent.model;

/**
 * The algorithm a prox descriptor authenticates with.
 */
public enum ProxReaderAuthenticationAlgorithm {
	NONE,
	DES,
	TRIPLE_DES,
	AES
}
