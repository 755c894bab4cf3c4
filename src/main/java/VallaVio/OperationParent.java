package VallaVio;

/**
 * Base of the commands that run a statement and return its rows.
 */
public abstract class OperationParent {
}
