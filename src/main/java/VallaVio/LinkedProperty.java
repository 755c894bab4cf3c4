package VallaVio;

/**
 * A reference to a column by its name.
 */
public class LinkedProperty extends ExpressionItem implements Expression {
    private ColumnDef column;

    public LinkedProperty(String name) {
        super(name, null);
    }

    /** The column it is bound to, or null. */
    public ColumnDef getColumn() {
        return column;
    }

    public void setColumn(ColumnDef column) {
        this.column = column;
    }

    @Override
    public boolean isLinked() {
        return true;
    }

    /**
     * The reference is its own expression, so it can serve both as a selected item and as an
     * operand.
     */
    @Override
    public Expression getExpression() {
        return this;
    }
}
