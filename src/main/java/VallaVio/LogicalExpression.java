/*
 * Holds two conditions and their operator unevaluated; QueryBuilder rebuilds one around bound
 * operands, keeping the operator.
 */
package VallaVio;

/**
 * Two conditions joined by AND or OR.
 */
public class LogicalExpression implements Expression {
    private Expression left;
    private LogicalOperator operator;
    private Expression right;

    /**
     * Either operand may itself be logical, so conditions nest into a tree.
     */
    public LogicalExpression(Expression left, LogicalOperator operator, Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    public LogicalOperator getOperator() {
        return operator;
    }
}
