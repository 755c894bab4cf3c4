/*
 * Passes its name and each execute call, with the caller's context unchanged, to the handler given
 * at construction.
 */
package VallaVio;

/**
 * Runs another handler in its place.
 */
public class RequestWrapper implements OperationHandler {
    private OperationHandler handler;

    public RequestWrapper(OperationHandler handler) {
        this.handler = handler;
    }

    @Override
    public String getName() {
        return handler.getName();
    }

    @Override
    public void execute(RequestContext context) throws AdapterException {
        handler.execute(context);
    }
}
