/*
 * Holds a table's catalog, schema and name, set only at construction; SchemaLoader lists one for a
 * statement's source, and StatementCommand keeps its resolved target.
 */
package VallaVio;

/**
 * Where a table lives: its catalog, schema and name.
 */
public class SchemaInfo {
    private String catalog;
    private String schema;
    private String table;

    public SchemaInfo(String catalog, String schema, String table) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }
}
