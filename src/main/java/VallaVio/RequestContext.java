package VallaVio;

/**
 * The context of one adapter call.
 */
public class RequestContext {
}
