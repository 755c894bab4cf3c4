/*
 * Wraps one condition unevaluated; QueryBuilder rebuilds it around a bound copy of it.
 */
package VallaVio;

/**
 * The negation of a condition.
 */
public class NotExpression implements Expression {
    private Expression operand;

    public NotExpression(Expression operand) {
        this.operand = operand;
    }

    public Expression getOperand() {
        return operand;
    }
}
