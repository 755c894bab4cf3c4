/*
 * A SELECT whose table is handed unchanged to ListOperation's constructor.
 */
package VallaVio;

/**
 * A SELECT statement.
 */
public class SelectRequest extends ListOperation {
    public SelectRequest(TableRef table) {
        super(table);
    }
}
