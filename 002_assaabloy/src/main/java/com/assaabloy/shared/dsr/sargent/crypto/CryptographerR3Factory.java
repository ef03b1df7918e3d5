package com.assaabloy.shared.dsr.sargent.crypto;

import com.assaabloy.shared.dsr.model.internal.endpoint.CryptoAlgorithm;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;
import com.assaabloy.shared.dsr.modules.crypto.RandomNumberFactory;
import com.assaabloy.shared.dsr.sargent.r3.generated.EncryptionScheme;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

/**
 * Builds the cryptographer for a door's endpoint parameters: AES_CTR_R_3 with the shared secret
 * key (hex), anything else cleartext.
 */
public class CryptographerR3Factory {
    private final RandomNumberFactory randomNumberFactory;

    public CryptographerR3Factory(RandomNumberFactory randomNumberFactory) {
        this.randomNumberFactory = randomNumberFactory;
    }

    /**
     * An AES cryptographer gets a fresh random IV.
     */
    public CryptographerR3 createCryptographerR3(EndpointParam endpointParam) {
        return createCryptographerR3WithIv(endpointParam, new byte[0]);
    }

    /**
     * An IV that is not 16 bytes long (the empty IV of a cleartext session) is replaced by a
     * fresh random one.
     */
    public CryptographerR3 createCryptographerR3WithIv(EndpointParam endpointParam, byte[] iv) {
        if (endpointParam.getCryptoAlgorithm() != CryptoAlgorithm.AES_CTR_R_3) {
            return CryptographerR3Cleartext.clearTextCryptographer();
        }
        byte[] sessionIv = iv.length == CryptographerR3AesCtr.IV_LENGTH ? iv
                : randomNumberFactory.getRandomBytes(CryptographerR3AesCtr.IV_LENGTH);
        return new CryptographerR3AesCtr(HexStringUtils.toByteArray(endpointParam.getSharedSecretKey()), sessionIv);
    }

    public EncryptionScheme getR3EncryptionScheme(CryptoAlgorithm cryptoAlgorithm) {
        return cryptoAlgorithm == CryptoAlgorithm.AES_CTR_R_3 ? EncryptionScheme.ENCRYPTIONSCHEME_AES
                : EncryptionScheme.ENCRYPTIONSCHEME_NONE;
    }
}
