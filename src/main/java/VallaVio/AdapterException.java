package VallaVio;

/**
 * A checked error of the adapter, carrying the code it was raised under beside its message.
 */
public class AdapterException extends Exception {
    /**
     * Kept apart from the message so that callers can test it directly.
     */
    private String code;

    public AdapterException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
