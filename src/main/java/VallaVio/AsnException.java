package VallaVio;

/**
 * An unchecked coded error of the byte-level codecs; the code and message are kept by the base.
 */
public class AsnException extends SdataRuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public AsnException(int errorCode, String message) {
        super(errorCode, message);
    }

    public AsnException(String message) {
        super(message);
    }
}
