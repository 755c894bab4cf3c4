package VallaVio;

/**
 * Receives each row that a handler commits.
 */
public interface IReceiver {
    /**
     * May throw AdapterException for a row it cannot take.
     */
    void handleResponse(MessageMap row) throws AdapterException;
}
