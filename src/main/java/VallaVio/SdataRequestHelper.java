package VallaVio;

/**
 * Prepares the parameters of an SData request.
 */
public class SdataRequestHelper {
    public static void prepare(RequestContext context, MessageMap params) {
        // Defaults are applied to params in place.
        ParameterDefaults.apply(context, params);
    }
}
