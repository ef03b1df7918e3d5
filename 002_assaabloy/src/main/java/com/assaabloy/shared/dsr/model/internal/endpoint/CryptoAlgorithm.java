package com.assaabloy.shared.dsr.model.internal.endpoint;

/**
 * How a door's R3 traffic is protected.
 */
public enum CryptoAlgorithm {
    CLEARTEXT,
    AES_CTR_R_3
}
