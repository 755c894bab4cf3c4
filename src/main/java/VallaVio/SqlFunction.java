package VallaVio;

/**
 * A scalar SQL function over text arguments.
 */
public interface SqlFunction {
    /**
     * QueryDef.rewrite calls this only when every argument is a literal, and stores the result as
     * a literal.
     */
    String evaluate(String[] args) throws AdapterException;
}
