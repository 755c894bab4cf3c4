package VallaVio;

/**
 * Marks what handles the response of a request.
 */
public interface ResponseHandler {
}
