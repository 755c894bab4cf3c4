package VallaVio;

/**
 * Visits statement nodes.
 */
public interface Visitor {
    /**
     * Takes the base DataOperation, so one method serves updates and every other data statement.
     */
    void visit(DataOperation operation) throws Exception;
}
