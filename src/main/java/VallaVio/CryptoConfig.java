package VallaVio;

/**
 * Settings of a CryptoEngine. A null iv makes encryption prepend a random one; salt and iterations
 * derive keys from passwords; hmacKey keys the digests.
 */
public class CryptoConfig {
    /** A JCA provider name, or null for the default providers. */
    public String provider;
    /** The padding of the ECB and CBC modes. */
    public String padding = "PKCS5Padding";
    /**
     * When set, this must be 8, 12 or 16 bytes long, or CryptoEngine.init refuses the config.
     */
    public byte[] iv;
    public byte[] hmacKey;
    public byte[] salt;
    /**
     * The PBKDF2 iteration count used when a key is derived from a password.
     */
    public int iterations = 10000;
}
