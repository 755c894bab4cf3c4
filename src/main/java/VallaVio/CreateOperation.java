package VallaVio;

/**
 * A statement that inserts rows.
 */
public class CreateOperation extends DataOperation {
    public CreateOperation(TableRef table) {
        super(table);
        // Marks the statement as an INSERT; the table is both its target and its source.
        this.type = Operation.INSERT;
    }
}
