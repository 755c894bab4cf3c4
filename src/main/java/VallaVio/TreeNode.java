package VallaVio;

/**
 * A node of a projection tree: it gives a value for each row of the store.
 */
public interface TreeNode extends TreeElement {
    /**
     * Each call gives the value for one row, taken from the given context.
     */
    ItemBase getResult(ResultContext resultContext) throws Exception;
}
