package VallaVio;

import java.util.Hashtable;

/**
 * Base of the commands that run a statement and return its rows. run validates the command, opens
 * what it needs, executes it and post-processes the result; close releases the prepared source.
 */
public abstract class OperationParent {
    protected StatementNode operation;
    protected Provider provider;
    /** The prepared statement the store made, if any. */
    protected Object source;
    protected Object[] bindings;
    protected Hashtable<String, String> options;
    protected int position;
    /** Whether the result is kept in the provider's registry. */
    protected boolean cacheable;

    public void setOperation(StatementNode operation) {
        this.operation = operation;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    /**
     * validate runs first, so nothing is opened for a command without a provider; postProcess sees
     * every result that execute returns.
     */
    public ResultSet run() throws Exception {
        validate();
        open();
        return postProcess(execute());
    }

    public void close() throws Exception {
        // Only a closeable source is closed; once close succeeds the source is cleared, so a
        // second call does nothing.
        if (source instanceof AutoCloseable) ((AutoCloseable) source).close();
        source = null;
    }

    protected void validate() throws Exception {
        if (provider == null) throw MessageUtil.create("ExecutionException", "No provider is set.", new Object[0]);
    }

    protected void open() throws Exception {
    }

    protected abstract ResultSet execute() throws Exception;

    protected ResultSet postProcess(ResultSet result) throws Exception {
        return result;
    }

    /** The columns of the tables the statement reads, by lower-case table name. */
    protected Hashtable<String, ColumnSet> buildSchemaCache() throws Exception {
        // The base reads no tables, so its cache is always empty.
        return new Hashtable<String, ColumnSet>();
    }

    /** The statement's text, trimmed and in lower case. */
    protected String getCacheKey() {
        // operation must be set before this is called.
        return StringUtil.normalize(operation.getQueryText()).toLowerCase();
    }
}
