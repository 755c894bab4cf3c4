/*
 * Checks the RC4 helper and CryptoFacade against fixed vectors and round trips: RC4 with the FIPS
 * switch, AES-CBC with a raw key and fixed IV, AES-CBC with a password key, plain and keyed
 * digests with RAW or HEX output, and that a failed setConfig keeps the earlier config and cipher
 * behaviour.
 */
package VallaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class CryptoFacadeTest {
    /**
     * A 16-byte key and a single 16-byte block, so CBC with NoPadding returns exactly one block.
     */
    private static final byte[] KEY = Hex.bytes("2b7e151628aed2a6abf7158809cf4f3c");
    private static final byte[] PLAIN = Hex.bytes("6bc1bee22e409f96e93d7e117393172a");

    private static CryptoConfig cbcConfig() {
        CryptoConfig config = new CryptoConfig();
        config.iv = Hex.bytes("000102030405060708090a0b0c0d0e0f");
        config.padding = "NoPadding";
        return config;
    }

    @Test
    void rc4EncryptsAndDecrypts() throws Exception {
        assertEquals("b2396305f03dc027ccc3524a0a1118a8", Hex.of(RC4Cipher.encrypt(new byte[16], new byte[] { 1, 2, 3, 4, 5 })));
        byte[] secret = "Secret".getBytes();
        byte[] encrypted = RC4Cipher.encrypt("Attack at dawn".getBytes(), secret);
        assertEquals("45a01f645fc35b383552544b9bf5", Hex.of(encrypted));
        assertEquals("Attack at dawn", new String(RC4Cipher.decrypt(encrypted, secret)));
        // FipsConfig.enabled is static and shared. While it is on, both directions throw (encrypt
        // with code 0), and the finally block turns it off so later tests are not affected.
        FipsConfig.enabled = true;
        try {
            assertEquals(0, assertThrows(AsnException.class, () -> RC4Cipher.encrypt(encrypted, secret)).getErrorCode());
            assertThrows(AsnException.class, () -> RC4Cipher.decrypt(encrypted, secret));
        } finally {
            FipsConfig.enabled = false;
        }
    }

    @Test
    void encryptsByTheNistVector() throws Exception {
        CryptoFacade facade = new CryptoFacade();
        facade.setConfig(cbcConfig());
        byte[] encrypted = facade.encryptData(PLAIN, false, KEY, "AES", "CBC");
        assertEquals("7649abac8119b246cee98e9b12e9197d", Hex.of(encrypted));
        assertArrayEquals(PLAIN, facade.decryptData(encrypted, false, KEY, "AES", "CBC"));
    }

    @Test
    void passwordKeysAndRandomIvsRoundTrip() throws Exception {
        CryptoFacade facade = new CryptoFacade();
        CryptoConfig config = new CryptoConfig();
        config.salt = "salt".getBytes();
        facade.setConfig(config);
        byte[] password = "pass word".getBytes();
        byte[] encrypted = facade.encryptData("hello".getBytes(), true, password, "AES", "CBC");
        assertEquals(32, encrypted.length);
        assertEquals("hello", new String(facade.decryptData(encrypted, true, password, "AES", "CBC")));
        // Decryption still works after reset, so the facade does not need to keep anything from
        // the encrypting call.
        facade.reset();
        assertEquals("hello", new String(facade.decryptData(encrypted, true, password, "AES", "CBC")));
        // A different password is refused with CryptoException rather than returning wrong bytes;
        // a fresh facade with no config set also refuses a password key.
        assertThrows(CryptoException.class, () -> facade.decryptData(encrypted, true, "other".getBytes(), "AES", "CBC"));
        assertThrows(CryptoException.class, () -> new CryptoFacade().encryptData(PLAIN, true, password, "AES", "CBC"));
    }

    @Test
    void computesAndVerifiesDigests() throws Exception {
        CryptoFacade facade = new CryptoFacade();
        byte[] abc = "abc".getBytes();
        byte[] sha = facade.computeDigest(abc, "SHA-256", false, "RAW", 0);
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Hex.of(sha));
        // HEX with 32 keeps only the first 8 of the 64 hex digits, so the number acts as a length
        // in bits: 32 bits is 4 bytes, or 8 hex digits.
        assertEquals("ba7816bf", new String(facade.computeDigest(abc, "SHA-256", false, "HEX", 32), StandardCharsets.US_ASCII));
        assertTrue(facade.verifyDigest(sha, abc, "SHA-256", false, "RAW", 0, false));
        sha[0] ^= 1;
        assertFalse(facade.verifyDigest(sha, abc, "SHA-256", false, "RAW", 0, false));

        // A keyed digest needs hmacKey in the config: without it the call throws, and once it is
        // set the same call works for SHA-256 and SHA3-256.
        assertThrows(CryptoException.class, () -> facade.computeDigest(abc, "SHA-256", true, "RAW", 0));
        CryptoConfig config = new CryptoConfig();
        config.hmacKey = "Jefe".getBytes();
        facade.setConfig(config);
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                Hex.of(facade.computeDigest("what do ya want for nothing?".getBytes(), "SHA-256", true, "RAW", 0)));
        assertEquals("c7d4072e788877ae3596bbb0da73b887c9171f93095b294ae857fbe2645e1ba5",
                Hex.of(facade.computeDigest("what do ya want for nothing?".getBytes(), "SHA3-256", true, "RAW", 0)));
        assertThrows(CryptoException.class, () -> facade.computeDigest(abc, "SHA-256", false, "OCTAL", 0));
    }

    @Test
    void failedSetConfigLeavesConfigAndEngine() throws Exception {
        CryptoFacade facade = new CryptoFacade();
        CryptoConfig good = cbcConfig();
        facade.setConfig(good);
        byte[] first = facade.encryptData(PLAIN, false, KEY, "AES", "CBC");
        CryptoConfig bad = new CryptoConfig();
        bad.provider = "NoSuchProvider";
        // A provider name that cannot be found makes setConfig throw; afterwards getConfig still
        // returns the earlier object and encryption gives the same bytes as before.
        assertThrows(CryptoException.class, () -> facade.setConfig(bad));
        assertSame(good, facade.getConfig());
        assertArrayEquals(first, facade.encryptData(PLAIN, false, KEY, "AES", "CBC"));
    }
}
