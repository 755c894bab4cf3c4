package VallaVio;

import java.util.ArrayList;

/**
 * Told of the messages a parser read and of the end of its parse.
 */
public interface ErrorAware {
    /**
     * Both defaults do nothing, so an implementer overrides only what it needs.
     */
    default void onMessages(ArrayList<MessageMap> messages) throws AdapterException {
    }

    default void onComplete(RequestContext context) throws AdapterException {
    }
}
