package VallaVio;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RC4Cipher {

    /**
     * Encrypt a byte array
     * @param inp       Input buffer
     * @param sKey      RC4 key
     */
    public static byte[] encrypt(byte[] inp, byte[] sKey) throws Exception {
        // In FIPS mode an exception is thrown before the cipher is created.
        if(FipsConfig.enabled)
            throw new AsnException("Symmetric algorithm \"RC4\" is not supported in FIPS compliance mode.");
        SecretKeySpec skeySpec = new SecretKeySpec(sKey, "RC4");
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        // RC4 is a stream cipher, so the output is as long as the input.
        return cipher.doFinal(inp);
    } // encrypt

    /**
     * Decrypts a byte array
     * @param inp       Input buffer
     * @param sKey      RC4 key
     */
    public static byte[] decrypt(byte[] inp, byte[] sKey) throws Exception {
        // Same FIPS check as for encryption.
        if(FipsConfig.enabled)
            throw new AsnException("Symmetric algorithm \"RC4\" is not supported in FIPS compliance mode.");
        SecretKeySpec skeySpec = new SecretKeySpec(sKey, "RC4");
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(inp);
    } // decrypt

} // RC4Cipher
