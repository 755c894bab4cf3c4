/*
 * Wraps JCA ciphers, MACs and message digests behind a config that init checks before accepting.
 * Encrypt and decrypt build the same transformation and pick the same IV length and parameter
 * spec, so data that encrypt wrote with a prepended IV is read back by decrypt under the same
 * config. Password-derived keys are cached per password and algorithm until reset. Digest
 * computes, then truncates, then encodes, and verify compares that encoded form with the given
 * bytes.
 */
package VallaVio;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs ciphers, digests and HMACs of the JDK under a CryptoConfig.
 *
 * Encryption: algorithm is a JCA name (AES, DESede, DES, Blowfish, RC4) and mode ECB, CBC, CTR, GCM,
 * or "" for a stream cipher; ECB and CBC use the config's padding. keyData is the raw key, or with
 * keyGen a password from which PBKDF2WithHmacSHA256 derives the key with the config's salt and
 * iterations. Without an iv in the config a random one is prepended to the output.
 *
 * Digests: algorithm is a MessageDigest name; keyed makes it an HMAC under the config's hmacKey;
 * digestMode RAW, HEX or BASE64 gives the form of the result; bits keeps that many leftmost bits
 * (0 keeps all).
 */
class CryptoEngine {
    /**
     * Used until init succeeds; its iv and salt are null, so encryption prepends a random IV and
     * any keyGen call fails for want of a salt.
     */
    private CryptoConfig config = new CryptoConfig();
    /**
     * A copy of the password bytes that derivedKey came from; both are null when nothing is
     * cached.
     */
    private byte[] derivedFrom;
    private SecretKey derivedKey;

    /**
     * Checks everything before assigning, so a rejected config leaves the old one in place; the
     * accepted IV lengths are 8, 12 and 16 bytes. The cached derived key is left as it is, and
     * only reset drops it.
     */
    void init(CryptoConfig config) throws CryptoException {
        if (config.provider != null && Security.getProvider(config.provider) == null) {
            throw new CryptoException("Unknown provider " + config.provider);
        }
        if (config.iv != null && config.iv.length != 8 && config.iv.length != 12 && config.iv.length != 16) {
            throw new CryptoException("An IV of " + config.iv.length + " bytes fits no supported algorithm");
        }
        this.config = config;
    }

    /**
     * Drops the key derived from the last password.
     */
    void reset() {
        derivedFrom = null;
        derivedKey = null;
    }

    byte[] encrypt(byte[] data, boolean keyGen, byte[] keyData, String algorithm, String mode) throws CryptoException {
        try {
            Cipher cipher = cipher(algorithm, mode);
            byte[] iv = config.iv;
            // ECB and stream ciphers take no IV, so config.iv is ignored here and nothing is
            // prepended or stripped.
            if (mode.isEmpty() || mode.equalsIgnoreCase("ECB")) {
                cipher.init(Cipher.ENCRYPT_MODE, key(keyGen, keyData, algorithm));
                return cipher.doFinal(data);
            }
            // With no configured IV the output is IV followed by ciphertext, e.g. 16 IV bytes then
            // the blocks for AES-CBC, or 12 IV bytes then ciphertext and the 16-byte GCM tag.
            boolean prepend = iv == null;
            if (prepend) {
                iv = new byte[ivLength(cipher, mode)];
                new SecureRandom().nextBytes(iv);
            }
            cipher.init(Cipher.ENCRYPT_MODE, key(keyGen, keyData, algorithm), parameters(mode, iv));
            byte[] encrypted = cipher.doFinal(data);
            if (!prepend) return encrypted;
            // copyOf leaves room after the IV, which the arraycopy then fills with the ciphertext.
            byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Encryption failed: " + e.getMessage(), e);
        }
    }

    byte[] decrypt(byte[] data, boolean keyGen, byte[] keyData, String algorithm, String mode) throws CryptoException {
        try {
            Cipher cipher = cipher(algorithm, mode);
            if (mode.isEmpty() || mode.equalsIgnoreCase("ECB")) {
                cipher.init(Cipher.DECRYPT_MODE, key(keyGen, keyData, algorithm));
                return cipher.doFinal(data);
            }
            byte[] iv = config.iv;
            int start = 0;
            // Mirrors encrypt: the leading ivLength bytes are taken as the IV and the rest is
            // deciphered, e.g. 48 bytes of AES-CBC give a 16-byte IV and 32 bytes of ciphertext.
            if (iv == null) {
                start = ivLength(cipher, mode);
                if (data.length < start) throw new CryptoException("The data is shorter than its IV");
                iv = Arrays.copyOf(data, start);
            }
            cipher.init(Cipher.DECRYPT_MODE, key(keyGen, keyData, algorithm), parameters(mode, iv));
            return cipher.doFinal(data, start, data.length - start);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Decryption failed: " + e.getMessage(), e);
        }
    }

    byte[] digest(byte[] data, String algorithm, boolean keyed, String digestMode, int bits) throws CryptoException {
        byte[] result;
        try {
            if (keyed) {
                if (config.hmacKey == null) throw new CryptoException("No HMAC key is set");
                // SHA-256 is keyed as HmacSHA256, SHA3-256 as HmacSHA3-256.
                String name = "Hmac" + algorithm.replaceFirst("(?i)^SHA-", "SHA");
                Mac mac = config.provider == null ? Mac.getInstance(name) : Mac.getInstance(name, config.provider);
                // The key spec is named after the MAC algorithm, such as HmacSHA256, not after the
                // digest.
                mac.init(new SecretKeySpec(config.hmacKey, name));
                result = mac.doFinal(data);
            } else {
                MessageDigest md = config.provider == null ? MessageDigest.getInstance(algorithm)
                        : MessageDigest.getInstance(algorithm, config.provider);
                result = md.digest(data);
            }
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Digest failed: " + e.getMessage(), e);
        }
        // Truncation runs before encoding, e.g. bits 20 on a 32-byte SHA-256 keeps 3 bytes and
        // masks the last with 0xFF << 4 = 0xF0; bits of at least the full length keep everything.
        if (bits > 0 && bits < result.length * 8) {
            result = Arrays.copyOf(result, (bits + 7) / 8);
            if (bits % 8 != 0) result[result.length - 1] &= (byte) (0xFF << (8 - bits % 8));
        }
        // The mode is checked only after the digest is computed, so an unknown mode still does the
        // work before it throws.
        if (digestMode.equalsIgnoreCase("RAW")) return result;
        if (digestMode.equalsIgnoreCase("HEX")) return HexFormat.of().formatHex(result).getBytes(StandardCharsets.US_ASCII);
        if (digestMode.equalsIgnoreCase("BASE64")) return Base64.getEncoder().encode(result);
        throw new CryptoException("Unknown digest mode " + digestMode);
    }

    boolean verify(byte[] data, String algorithm, byte[] signature, boolean keyed, String digestMode, int bits, boolean flag2) throws CryptoException {
        // Compares encoded output, so signature must be in the same digestMode and bits, e.g.
        // lowercase ASCII hex for HEX.
        return MessageDigest.isEqual(digest(data, algorithm, keyed, digestMode, bits), signature);
    }

    /**
     * Builds names such as AES/CBC/PKCS5Padding or AES/GCM/NoPadding; an empty mode leaves the
     * bare algorithm, such as RC4.
     */
    private Cipher cipher(String algorithm, String mode) throws GeneralSecurityException {
        String transformation = algorithm;
        if (!mode.isEmpty()) {
            boolean padded = mode.equalsIgnoreCase("ECB") || mode.equalsIgnoreCase("CBC");
            transformation += "/" + mode + "/" + (padded ? config.padding : "NoPadding");
        }
        return config.provider == null ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, config.provider);
    }

    private static int ivLength(Cipher cipher, String mode) {
        // CTR and CBC take the cipher's block size, 16 bytes for AES or 8 for DES.
        return mode.equalsIgnoreCase("GCM") ? 12 : cipher.getBlockSize();
    }

    private static AlgorithmParameterSpec parameters(String mode, byte[] iv) {
        // GCM gets a 128-bit tag.
        return mode.equalsIgnoreCase("GCM") ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv);
    }

    private SecretKey key(boolean keyGen, byte[] keyData, String algorithm) throws GeneralSecurityException, CryptoException {
        // Raw keys are built on each call and never cached.
        if (!keyGen) return new SecretKeySpec(keyData, algorithm);
        // A cache hit needs the same password bytes and an algorithm name that matches
        // case-sensitively, so "aes" and "AES" each derive their own key.
        if (derivedKey != null && Arrays.equals(derivedFrom, keyData) && derivedKey.getAlgorithm().equals(algorithm)) {
            return derivedKey;
        }
        if (config.salt == null) throw new CryptoException("A salt is needed to derive a key from a password");
        // The derived length is 192 bits (24 bytes) for DESede, 64 for DES, and 128 for anything
        // else.
        int bits = algorithm.equalsIgnoreCase("DESede") ? 192 : algorithm.equalsIgnoreCase("DES") ? 64 : 128;
        // The password bytes are read as UTF-8.
        PBEKeySpec spec = new PBEKeySpec(new String(keyData, StandardCharsets.UTF_8).toCharArray(), config.salt, config.iterations, bits);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        // Cloned so that a later change to the caller's array cannot change what the cache
        // matches.
        derivedFrom = keyData.clone();
        derivedKey = new SecretKeySpec(key, algorithm);
        return derivedKey;
    }
}
