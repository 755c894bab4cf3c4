package VallaVio;

/**
 * The process-wide FIPS compliance switch; RC4Cipher refuses to encrypt or decrypt while it is on.
 */
public class FipsConfig {
    /**
     * Volatile so that a change made on one thread is seen by every other thread.
     */
    public static volatile boolean enabled = false;
}
