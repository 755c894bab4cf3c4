package VallaVio;

/**
 * A named item of a statement: a selected column or expression, or a column and the value written
 * to it. The alias is the name it is selected under.
 */
public abstract class Property implements KeyInfo {
    private String name;
    private String alias;

    /**
     * The alias starts as null until setAlias gives the name the item is selected under.
     */
    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * True for a reference to a column.
     */
    public boolean isLinked() {
        return false;
    }

    public abstract Expression getExpression();

    /**
     * The value is computed on each call from the expression the subclass returns.
     */
    public FieldValue getValue() throws AdapterException {
        return getExpression().evaluate();
    }
}
