package VallaVio;

import java.util.Hashtable;

/**
 * What a store is asked to prepare: a statement whose text is run as it is, or a QueryDef, with its
 * parameter values. Its position in a batch and its hints do not change how it is prepared.
 */
public class QueryRequest {
    /**
     * Exactly one of operation and query is set, by whichever constructor is used; the other stays
     * null.
     */
    private StatementNode operation;
    private QueryDef query;
    private Object[] params;

    /**
     * Position and hints are accepted but not stored.
     */
    public QueryRequest(StatementNode operation, int position, Object[] params, Hashtable<String, String> hints) {
        this.operation = operation;
        this.params = params;
    }

    public QueryRequest(QueryDef query, int position, Object[] params, Hashtable<String, String> hints) {
        this.query = query;
        this.params = params;
    }

    public StatementNode getOperation() {
        return operation;
    }

    public QueryDef getQuery() {
        return query;
    }

    public Object[] getParams() {
        return params;
    }
}
