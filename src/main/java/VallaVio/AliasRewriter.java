package VallaVio;

/**
 * Rewrites the table of a query. Type 7 gives a table that names no schema the alias as its
 * schema; with a name set, only the table of that name.
 */
public class AliasRewriter {
    private int type;
    private String name;
    private String alias;

    public void setType(int type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void apply(QueryDef query) {
        DataOperation root = query.getRoot();
        // Only type 7 rewrites, and only a query whose root has a source table.
        if (type != 7 || root.getSource() == null) return;
        SchemaInfo table = root.getSource().getSchema();
        // A table already qualified by a schema is kept; the name match ignores case.
        if (table.getSchema() != null || (name != null && !name.equalsIgnoreCase(table.getTable()))) return;
        // A new reference replaces the source, keeping its catalog and table name.
        root.setSource(new TableRef(new SchemaInfo(table.getCatalog(), alias, table.getTable())));
    }
}
