package VallaVio;

/**
 * A statement node: its kind, the table it reads or writes, its items and its condition.
 */
public interface StatementNode {
    /** The name of the statement's table. */
    String getName();

    SchemaInfo getSchemaInfo();

    Operation getType();

    /** The FROM table. */
    TableRef getSource();

    PropertyList<ExpressionItem> getItems();

    /** The items, as properties. */
    PropertyList<Property> getProperties();

    /** The WHERE condition, or null. */
    Expression getFilter();

    Expression getWhere();

    /** The item selected under that alias or name, or null. */
    Property findProperty(String table, String name);

    /** The SQL text of the statement. */
    String getQueryText();

    Expression getExpression();
}
