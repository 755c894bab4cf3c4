package VallaVio;

/**
 * Rows read one at a time through a cursor that starts before the first row.
 */
public interface ResultSet {
    boolean previous() throws AdapterException;

    /**
     * Registry relies on moveTo(-1) followed by next landing on the first row.
     */
    boolean next() throws AdapterException;

    /** Moves to the row at a 0-based position; -1 is before the first row. */
    boolean moveTo(int position) throws AdapterException;

    void close() throws AdapterException;

    ColumnDef[] getColumns() throws AdapterException;

    /** The value of a 0-based column of the current row. */
    Object getValue(int column) throws AdapterException;

    /** The value converted to a java.sql.Types type. */
    Object getConvertedValue(int column, int sqlType) throws Exception;

    int getColumnCount();

    int getRowCount() throws Exception;

    void setListener(ResultListener listener);
}
