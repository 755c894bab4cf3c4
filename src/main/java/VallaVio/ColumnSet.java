package VallaVio;

/**
 * The columns of a table. Lookups ignore case and a "#n" suffix, so Phone1Text#2 finds Phone1Text.
 */
public class ColumnSet {
    private ColumnDef[] columns;

    public ColumnSet(ColumnDef[] columns) {
        this.columns = columns;
    }

    public ColumnDef[] getColumns() {
        return columns;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public ColumnDef getColumnAt(int index) {
        return columns[index];
    }

    public boolean isEmpty() {
        return columns.length == 0;
    }

    private ColumnDef find(String name) {
        // A # at position 0 is kept, so "#2" is looked up as written; a null name matches no
        // column.
        int hash = name == null ? -1 : name.indexOf('#');
        // Cuts at the first #, so "Phone1Text#2#3" finds Phone1Text.
        String bare = hash > 0 ? name.substring(0, hash) : name;
        for (ColumnDef column : columns) {
            // The first column whose name matches, ignoring case, wins.
            if (column.getName().equalsIgnoreCase(bare)) return column;
        }
        return null;
    }

    public ColumnDef getColumn(String name) throws AdapterException {
        ColumnDef column = find(name);
        if (column == null) {
            // The message shows the name as given, suffix included.
            throw ErrorFactory.createFormatted("500", "Unknown column [{0}].", new String[] { name });
        }
        return column;
    }

    /** False for an unknown column. */
    public boolean isReadOnly(String name) {
        ColumnDef column = find(name);
        // The readonly attribute is parsed with false as the default.
        return column != null && StringUtil.toBoolean(StringUtil.asString(column.getReadOnly()), false);
    }

    /** 0 for an unknown column. */
    public int getSqlType(String name) {
        ColumnDef column = find(name);
        return column == null ? 0 : column.getSqlType();
    }

    /**
     * The 0-based position of the column, or -1. A set holds the columns of one table, so the
     * table, which may be null, is not looked at.
     */
    public int indexOf(String name, String table) {
        ColumnDef column = find(name);
        // Compared by identity to give the found column's own position; the loop does not run for
        // an unknown column.
        for (int i = 0; column != null && i < columns.length; i++) {
            if (columns[i] == column) return i;
        }
        return -1;
    }
}
