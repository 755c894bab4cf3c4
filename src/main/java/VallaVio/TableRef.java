package VallaVio;

/**
 * The table a statement reads or writes.
 */
public class TableRef {
    private SchemaInfo schema;

    public TableRef(SchemaInfo schema) {
        this.schema = schema;
    }

    public SchemaInfo getSchema() {
        return schema;
    }

    /**
     * Throws NullPointerException when built with a null schema.
     */
    public String getName() {
        return schema.getTable();
    }
}
