package VallaVio;

/**
 * Fills in request parameters from the context's properties.
 */
public class ParameterDefaults {
    /**
     * Copies each property of the context that the parameters lack.
     */
    public static void apply(RequestContext context, MessageMap params) {
        MessageMap properties = context.getProperties();
        for (String name : properties.keys()) {
            // Any value already set, even an empty one, is kept; only names for which get returns
            // null are filled.
            if (params.get(name) == null) params.set(name, properties.get(name));
        }
    }
}
