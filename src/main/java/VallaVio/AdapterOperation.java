package VallaVio;

/**
 * An adapter that a caller runs with a table or procedure context.
 */
public interface AdapterOperation extends OperationHandler {
}
