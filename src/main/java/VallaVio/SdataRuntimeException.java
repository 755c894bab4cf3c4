/*
 * Unchecked exception carrying an integer error code beside its message and optional cause; the
 * shorter constructors delegate with a null cause and a code of 0.
 */
package VallaVio;

public class SdataRuntimeException extends RuntimeException {
    private int errorCode = 0;

    public static String messageOf(Throwable t) {
        return t.getMessage();
    }

    public SdataRuntimeException(Throwable cause, int errorCode, String message) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public SdataRuntimeException(int errorCode, String message) {
        this(null, errorCode, message);
    }

    public SdataRuntimeException(String message) {
        this(0, message);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
