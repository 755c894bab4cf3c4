/*
 * A result-tree node bound to one column: it reports that column for any position asked, and it
 * reads its value from the store row at a fixed index.
 */
package VallaVio;

/**
 * A node that copies a column of the store row.
 */
public class ColumnNode extends NodeBase {
    private int index;
    private ColumnDef column;

    public ColumnNode(String alias, TreeElement parent, int index, ColumnDef column) {
        super(alias, parent);
        this.index = index;
        this.column = column;
    }

    @Override
    protected ColumnDef findColumn(int position) {
        return column;
    }

    @Override
    public ItemBase getResult(ResultContext resultContext) {
        return new ItemBase(resultContext.getValue(index));
    }
}
