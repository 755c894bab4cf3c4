package VallaVio;

/**
 * A statement that updates rows.
 */
public class UpdateOperation extends DataOperation {
    public UpdateOperation(TableRef table) {
        super(table);
        // Set only after super(table) returns, so code run by that constructor does not yet see
        // UPDATE.
        this.type = Operation.UPDATE;
    }
}
