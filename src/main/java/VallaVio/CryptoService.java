/*
 * Declares a cryptographic facade whose configuration is set and read as a whole and may be
 * rejected with CryptoException, with encryption, decryption, digests and verification each taking
 * its algorithm and options on every call.
 */
package VallaVio;

/**
 * Symmetric encryption, digests and HMACs under one configuration.
 */
public interface CryptoService {
    void setConfig(CryptoConfig config) throws CryptoException;

    CryptoConfig getConfig();

    void reset();

    byte[] encryptData(byte[] data, boolean keyGen, byte[] keyData, String algorithm, String mode) throws CryptoException;

    byte[] decryptData(byte[] data, boolean keyGen, byte[] keyData, String algorithm, String mode) throws CryptoException;

    byte[] computeDigest(byte[] data, String algorithm, boolean keyed, String digestMode, int bits) throws CryptoException;

    /**
     * Here the signature comes first, before the data.
     */
    boolean verifyDigest(byte[] signature, byte[] data, String algorithm, boolean keyed, String digestMode, int bits, boolean flag2) throws CryptoException;
}
