package VallaVio;

/**
 * A statement that reads rows.
 */
public class ListOperation extends DataOperation {
    public ListOperation(TableRef table) {
        super(table);
        // Reading rows is always a SELECT, whatever the superclass constructor set.
        this.type = Operation.SELECT;
    }
}
