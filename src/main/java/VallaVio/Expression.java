package VallaVio;

/**
 * A part of a statement that stands for a value or a condition.
 */
public interface Expression extends KeyInfo {
    /**
     * The value of the expression; a condition or a column outside a row has none of its own.
     */
    default FieldValue evaluate() throws AdapterException {
        // Comparisons and other expressions without a value get this code 500 error; value-bearing
        // expressions override it.
        throw ErrorFactory.create("500", "The expression has no value of its own.");
    }
}
