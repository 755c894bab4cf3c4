package VallaVio;

/**
 * Limits a query to a number of rows.
 */
public class LimitRewriter {
    private int limit;
    private boolean enabled;

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** When enabled with a limit above 0, the query returns at most that many rows. */
    public void apply(QueryDef query) {
        if (!enabled || limit <= 0) return;
        int maxRows = query.getLimits().getMaxRows();
        // A negative maxRows is replaced by the limit; otherwise the smaller one wins, so 50 with
        // a limit of 20 gives 20.
        query.getLimits().setMaxRows(maxRows < 0 ? limit : Math.min(maxRows, limit));
    }
}
