package VallaVio;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the columns of a projection as its nodes are made.
 */
public class ColumnCollector {
    private List<ColumnDef> columns = new ArrayList<ColumnDef>();

    public void add(ColumnDef column) {
        columns.add(column);
    }

    public ColumnDef[] getColumns() {
        // A new array in insertion order; later adds do not change it.
        return columns.toArray(new ColumnDef[0]);
    }
}
