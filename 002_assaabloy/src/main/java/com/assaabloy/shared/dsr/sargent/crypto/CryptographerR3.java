package com.assaabloy.shared.dsr.sargent.crypto;

import com.assaabloy.shared.dsr.model.internal.endpoint.CryptoAlgorithm;

/**
 * Encrypts and decrypts the commands of one R3 packet. A session keeps one for sending and one
 * for receiving (session attributes "r3.cryptographer.send" and "r3.cryptographer.receive").
 */
public interface CryptographerR3 {

    byte[] encrypt(byte[] clearText, int packetNumber);

    byte[] decrypt(byte[] encrypted, int packetNumber);

    CryptoAlgorithm getCryptoAlgorithm();

    /**
     * The initialisation vector an AESIV packet carries.
     */
    byte[] getIv();
}
