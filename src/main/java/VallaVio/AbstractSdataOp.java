package VallaVio;

import java.util.List;

/**
 * Base for operations that act on a StatementNode only when the subclass accepts it; subclasses
 * share the context, session and error list given at construction.
 */
abstract class AbstractSdataOp {
    protected final RequestContext context;
    protected final Session session;
    protected final List<Exception> errors;

    protected AbstractSdataOp(RequestContext context, Session session, List<Exception> errors) {
        this.context = context;
        this.session = session;
        this.errors = errors;
    }

    /**
     * Runs process only for accepted operations; anything rejected is ignored silently.
     */
    public void execute(StatementNode operation) {
        if (!accepts(operation)) return;
        process(operation);
    }

    protected abstract void process(StatementNode operation);

    protected abstract boolean accepts(StatementNode operation);

    /**
     * True only for a DataOperation with at least one item and a non-null source.
     */
    protected static boolean hasDataAndSource(StatementNode operation) {
        if (!(operation instanceof DataOperation)) return false;

        boolean result = true;
        if (operation.getItems().size() == 0) result = false;
        if (operation.getSource() == null) result = false;

        return result;
    }

    // Update operations may carry no items but still need a source.
    protected static boolean hasDataOrTransform(StatementNode operation) {
        if (!(operation instanceof ListOperation) && !(operation instanceof CreateOperation) && !(operation instanceof UpdateOperation)) return false;

        return (operation.getItems().size() != 0 || operation instanceof UpdateOperation) && operation.getSource() != null;
    }

    public RequestContext getContext() {
        return context;
    }
}
