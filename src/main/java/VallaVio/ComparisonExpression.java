/*
 * Keeps the two operands and the operator of a comparison; getKeyValue reads these parts to find
 * the literal that a key field is compared with.
 */
package VallaVio;

/**
 * A comparison of two expressions, such as Type = 'Customer'.
 */
public class ComparisonExpression implements Expression {
    private Expression left;
    private ComparisonOperator operator;
    private Expression right;

    public ComparisonExpression(Expression left, ComparisonOperator operator, Expression right) {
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

    public ComparisonOperator getOperator() {
        return operator;
    }

    /**
     * The text comes from the operator, so a node built with a null operator fails here.
     */
    public String getOperatorText() {
        return operator.getText();
    }
}
