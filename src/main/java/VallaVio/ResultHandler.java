package VallaVio;

/**
 * Marks what handles the result of a request.
 */
public interface ResultHandler {
}
