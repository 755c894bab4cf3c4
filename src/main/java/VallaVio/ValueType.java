package VallaVio;

/**
 * The type of a literal value.
 */
public enum ValueType {
    NULL,
    STRING,
    NUMBER,
    BOOLEAN
}
