package VallaVio;

/**
 * Base of the SData handlers: keeps the context and hands it to the handler's response callback.
 */
public abstract class SdataBaseOp implements OperationHandler {
    protected RequestContext requestContext;

    @Override
    public void execute(RequestContext context) throws AdapterException {
        // The context is stored before the callback runs, so handleResponse can also reach it
        // through requestContext.
        this.requestContext = context;
        if (this instanceof ResponseCallback) {
            ((ResponseCallback) this).handleResponse(context);
        }
    }
}
