package VallaVio;

/**
 * What an item or a node is evaluated in.
 */
public interface Context {
}
