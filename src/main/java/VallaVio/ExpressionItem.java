package VallaVio;

/**
 * An item that holds an expression, such as a column written with a literal value.
 */
public class ExpressionItem extends Property {
    private Expression expression;

    public ExpressionItem(String name, Expression expression) {
        super(name);
        this.expression = expression;
    }

    @Override
    public Expression getExpression() {
        // Returns the expression given at construction, which the SQL formatter writes as an
        // operand.
        return expression;
    }
}
