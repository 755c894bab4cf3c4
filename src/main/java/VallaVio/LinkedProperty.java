package VallaVio;

/**
 * A reference to a column by its name.
 */
public class LinkedProperty extends ExpressionItem implements Expression {
    public LinkedProperty(String name) {
        super(name, null);
    }

    @Override
    public boolean isLinked() {
        return true;
    }

    @Override
    public Expression getExpression() {
        return this;
    }
}
