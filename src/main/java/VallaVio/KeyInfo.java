package VallaVio;

/**
 * Marks the parts of a statement that can carry a key: its properties and its conditions.
 */
public interface KeyInfo {
}
