/*
 * Serves copied rows through a cursor that sits at -1 before the first row and at the row count
 * after the last. getValue reads the cell under the cursor, and getConvertedValue turns it into
 * the Java value for a java.sql.Types code, raising a formatted error when the text does not
 * parse.
 */
package VallaVio;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * A result set held in memory. It reports no events, so a listener is not kept.
 */
public class MemoryResultSet implements ResultSet {
    private ColumnDef[] columns;
    private List<Object[]> rows;
    private int row = -1;

    public MemoryResultSet(ColumnDef[] columns, List<Object[]> rows) {
        this.columns = columns;
        // The copy lets close clear these rows without emptying the caller's list.
        this.rows = new ArrayList<Object[]>(rows);
    }

    @Override
    public boolean previous() {
        // Stepping back from the first row, or from before it, parks the cursor at -1, so a later
        // next starts again at row 0.
        if (row <= 0) {
            row = -1;
            return false;
        }
        row--;
        return true;
    }

    @Override
    public boolean next() {
        // Running past the end parks the cursor at the row count; previous from there lands on the
        // last row.
        if (row + 1 >= rows.size()) {
            row = rows.size();
            return false;
        }
        row++;
        return true;
    }

    @Override
    public boolean moveTo(int position) {
        // -1 is accepted and means before the first row; a rejected position leaves the cursor
        // where it was.
        if (position < -1 || position >= rows.size()) return false;
        row = position;
        return true;
    }

    @Override
    public void close() {
        // After close the row count is 0 and every getValue fails.
        rows.clear();
        row = -1;
    }

    @Override
    public ColumnDef[] getColumns() {
        return columns;
    }

    @Override
    public Object getValue(int column) throws AdapterException {
        // A cursor at -1 or at the row count means there is no current row.
        if (row < 0 || row >= rows.size()) {
            throw ErrorFactory.create("MemoryResultSet", "There is no current row.");
        }
        if (column < 0 || column >= columns.length) {
            throw ErrorFactory.createFormatted("MemoryResultSet", "There is no column {0}.", new Object[] { column });
        }
        return rows.get(row)[column];
    }

    @Override
    public Object getConvertedValue(int column, int sqlType) throws Exception {
        Object value = getValue(column);
        if (value == null) return null;
        // Text is trimmed, so " 42 " asked for as INTEGER gives 42.
        String text = value.toString().trim();
        try {
            switch (sqlType) {
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                    return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
                case Types.BIGINT:
                    return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
                case Types.REAL:
                case Types.FLOAT:
                case Types.DOUBLE:
                    return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
                case Types.DECIMAL:
                case Types.NUMERIC:
                    // DECIMAL always parses the text, so a Double 1.5 becomes the BigDecimal 1.5.
                    return new BigDecimal(text);
                case Types.BOOLEAN:
                case Types.BIT:
                    return value instanceof Boolean ? value : Boolean.valueOf(StringUtil.toBoolean(text, false));
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                    return value.toString();
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            throw ErrorFactory.createFormatted("MemoryResultSet", "The value [{0}] is not of type {1}.", new Object[] { value, sqlType });
        }
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public void setListener(ResultListener listener) {
    }
}
