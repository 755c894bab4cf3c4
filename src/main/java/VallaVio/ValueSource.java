package VallaVio;

/**
 * Finds the column that gives an item its value.
 */
public interface ValueSource {
    /**
     * Declares Exception, so a failed lookup reaches the caller as a checked exception.
     */
    ColumnDef lookup(Item item) throws Exception;
}
