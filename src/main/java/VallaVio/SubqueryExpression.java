package VallaVio;

/**
 * A SELECT that a statement runs as its query, such as the query a cached query keeps.
 */
public class SubqueryExpression implements Expression {
    /**
     * The select is held as given, not copied, so later changes to it show here.
     */
    private SelectRequest select;

    public SubqueryExpression(SelectRequest select) {
        this.select = select;
    }

    public SelectRequest getSelect() {
        return select;
    }
}
