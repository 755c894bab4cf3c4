package VallaVio;

/**
 * Something that answers settings by name, such as a connection.
 */
public interface ColumnSource {
    /**
     * Connection answers these from its map of properties.
     */
    String getProperty(String name);
}
