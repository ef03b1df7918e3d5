package com.assaabloy.shared.dsr.model.internal.endpoint;

import lombok.Getter;
import lombok.Setter;

/**
 * The communication settings of a door: the algorithm and, for AES, the shared secret key as 32
 * hex digits (16 bytes).
 */
@Getter
@Setter
public class EndpointParam {
    private CryptoAlgorithm cryptoAlgorithm;
    private String sharedSecretKey;
    private boolean aesEnabled;
}
