package VallaVio;

/**
 * The store row a projection is computing from.
 */
public class ResultContext {
    private Object[] row;

    public ResultContext(Object[] row) {
        this.row = row;
    }

    public Object getValue(int column) {
        // column is 0-based; an index outside the row throws ArrayIndexOutOfBoundsException.
        return row[column];
    }
}
