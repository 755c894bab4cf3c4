package VallaVio;

/**
 * Runs one step of an adapter call in its context.
 */
public interface OperationHandler {
    String getName();

    /**
     * Failures surface as AdapterException.
     */
    void execute(RequestContext context) throws AdapterException;
}
