/*
 * Presents several result sets as one sequence of rows. index points at the current set, and next
 * and previous move it forward or back when the current set has no more rows, while row counts the
 * rows reached overall. Value, column and count reads all go to the current set.
 */
package VallaVio;

import java.util.Vector;

public class MultipleResultSet implements ResultSet {
    private Vector<ResultSet> resultSets = new Vector<>();
    /**
     * -1 means no row has been reached, and both value getters throw until next succeeds once.
     */
    private int row = -1;
    private int index = 0;

    public void addResultSet(ResultSet resultSet) throws AdapterException {
        if (resultSet == null) {
            throw new AdapterException("MultipleResultSet", "The result set can be null");
        }
        resultSets.add(resultSet);
    }

    private ResultSet nextResultSet() {
        // At the last set index stays put and null is returned, which ends the caller's loop.
        if (index + 1 < resultSets.size()) return resultSets.get(++index);
        return null;
    }

    private ResultSet previousResultSet() {
        if (index - 1 >= 0) return resultSets.get(--index);
        return null;
    }

    @Override
    public boolean previous() throws AdapterException {
        try {
            // With no sets, get throws and the error is wrapped in an AdapterException.
            ResultSet currentSet = resultSets.get(index);
            boolean hasPrevious = currentSet.previous();

            if (!hasPrevious) {
                ResultSet prevSet = null;
                // Each step moves index back one set; if no earlier set has a row, index ends at
                // 0.
                while ((prevSet = previousResultSet()) != null) {
                    hasPrevious = prevSet.previous();
                    if (hasPrevious) break;
                }
            }

            // row is never taken below 0.
            if (hasPrevious && row > 0) {
                row--;
            }
            return hasPrevious;
        } catch (Exception e) {
            throw new AdapterException("MultipleResultSet", ExceptionUtil.describe(e));
        }
    }

    @Override
    public boolean next() throws AdapterException {
        try {
            boolean hasNext = false;
            // An empty list gives false instead of an error.
            if (resultSets.size() > 0) {
                ResultSet currentSet = resultSets.get(index);
                hasNext = currentSet.next();
            }

            if (!hasNext) {
                ResultSet nextSet = null;
                // Example: sets A with 2 rows, B with none and C with 1; after A's rows, A.next
                // and B.next fail, C.next succeeds, index becomes 2 and row becomes 2.
                while ((nextSet = nextResultSet()) != null) {
                    hasNext = nextSet.next();
                    if (hasNext) break;
                }
            }

            if (hasNext) {
                row++;
            }
            return hasNext;
        } catch (Exception e) {
            throw new AdapterException("MultipleResultSet", ExceptionUtil.describe(e));
        }
    }

    @Override
    public boolean moveTo(int position) throws AdapterException {
        try {
            ResultSet currentSet = resultSets.get(index);
            // Only the current set moves, and row takes the given position unchanged.
            boolean moved = currentSet.moveTo(position);
            if (moved) {
                row = position;
            }
            return moved;
        } catch (Exception e) {
            throw new AdapterException("WrapperResultSet", ExceptionUtil.describe(e));
        }
    }

    @Override
    public void close() throws AdapterException {
        try {
            // The first close that throws ends the loop, and its exception is wrapped.
            for (ResultSet resultSet : resultSets) {
                resultSet.close();
            }
        } catch (Exception e) {
            throw new AdapterException("WrapperResultSet", ExceptionUtil.describe(e));
        }
    }

    @Override
    public ColumnDef[] getColumns() throws AdapterException {
        try {
            // No sets gives an empty column array.
            if (resultSets.size() <= 0) return new ColumnDef[0];
            ResultSet currentSet = resultSets.get(index);
            return currentSet.getColumns();
        } catch (Exception e) {
            throw new AdapterException("WrapperResultSet", ExceptionUtil.describe(e));
        }
    }

    @Override
    public Object getValue(int column) throws AdapterException {
        if (row == -1) {
            throw new AdapterException("WrapperResultSet", MessageUtil.format("You must iterate through the result set and check for the next row before reading from it."));
        }

        try {
            ResultSet currentSet = resultSets.get(index);
            return currentSet.getValue(column);
        } catch (Exception e) {
            throw new AdapterException("WrapperResultSet", ExceptionUtil.describe(e));
        }
    }

    @Override
    public Object getConvertedValue(int column, int sqlType) throws Exception {
        if (row == -1) {
            throw new AdapterException("WrapperResultSet", MessageUtil.format("You must iterate through the result set and check for the next row before reading from it."));
        }

        try {
            ResultSet currentSet = resultSets.get(index);
            return currentSet.getConvertedValue(column, sqlType);
        } catch (Exception e) {
            throw new AdapterException("WrapperResultSet", ExceptionUtil.describe(e));
        }
    }

    @Override
    public int getColumnCount() {
        // There is no empty-list check here, so with no sets Vector.get throws unwrapped.
        ResultSet currentSet = resultSets.get(index);
        return currentSet.getColumnCount();
    }

    @Override
    public int getRowCount() throws Exception {
        ResultSet currentSet = resultSets.get(index);
        return currentSet.getRowCount();
    }

    @Override
    public void setListener(ResultListener listener) {
    }
}
