package VallaVio;

/**
 * A failure of a cryptographic operation or of its configuration.
 */
public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying JCA exception as the cause.
     */
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
