/*
 * Pairs a sort expression with its direction; neither changes after construction, so QueryBuilder
 * replaces whole items.
 */
package VallaVio;

/**
 * One item of an ORDER BY list.
 */
public class OrderByItem {
    private Expression expression;
    private SortDirection direction;

    public OrderByItem(Expression expression, SortDirection direction) {
        this.expression = expression;
        this.direction = direction;
    }

    public Expression getExpression() {
        return expression;
    }

    public SortDirection getDirection() {
        return direction;
    }
}
