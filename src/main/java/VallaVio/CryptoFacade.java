/*
 * Passes encryption, decryption, digest and verification calls straight to one CryptoEngine, and
 * keeps the CryptoConfig that was last applied. The engine created with the object gets no init
 * call here; setConfig supplies an initialised replacement along with the config it was built
 * from.
 */
package VallaVio;

public class CryptoFacade implements CryptoService {
    CryptoEngine engine = new CryptoEngine();
    CryptoConfig config = new CryptoConfig();

    @Override
    public void setConfig(CryptoConfig config) throws CryptoException {
        // A fresh engine is initialised before it and the config are stored, so a failing init
        // leaves both unchanged.
        CryptoEngine initialised = new CryptoEngine();
        initialised.init(config);
        engine = initialised;
        this.config = config;
    }

    @Override
    public CryptoConfig getConfig() {
        return config;
    }

    @Override
    public void reset() {
        // Only the current engine is reset; the stored config is untouched.
        engine.reset();
    }

    @Override
    public byte[] encryptData(byte[] data, boolean keyGen, byte[] keyData, String algorithm, String mode) throws CryptoException {
        return engine.encrypt(data, keyGen, keyData, algorithm, mode);
    }

    @Override
    public byte[] decryptData(byte[] data, boolean keyGen, byte[] keyData, String algorithm, String mode) throws CryptoException {
        return engine.decrypt(data, keyGen, keyData, algorithm, mode);
    }

    @Override
    public byte[] computeDigest(byte[] data, String algorithm, boolean keyed, String digestMode, int bits) throws CryptoException {
        return engine.digest(data, algorithm, keyed, digestMode, bits);
    }

    @Override
    public boolean verifyDigest(byte[] signature, byte[] data, String algorithm, boolean keyed, String digestMode, int bits, boolean flag2) throws CryptoException {
        // engine.verify takes data first and the signature third, unlike this method's parameter
        // order.
        return engine.verify(data, algorithm, signature, keyed, digestMode, bits, flag2);
    }
}
