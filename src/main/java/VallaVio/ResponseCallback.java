package VallaVio;

import java.util.ArrayList;

/**
 * Handles a response in its context, and the error records a parser finds in it.
 */
public interface ResponseCallback {
    void handleResponse(RequestContext context) throws AdapterException;

    /**
     * ResponseParser calls this once per error record, after that record's fields are set on the
     * context's pending row.
     */
    void handleError(RequestContext context) throws AdapterException;

    void setMessages(ArrayList<MessageMap> messages);
}
