package VallaVio;

/**
 * An element of a projection tree.
 */
public interface TreeElement {
    /** Whether everything below it is complete. */
    boolean isComplete();
}
