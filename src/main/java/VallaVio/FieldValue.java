package VallaVio;

/**
 * A literal value: null, a string, a number or a boolean.
 */
public class FieldValue {
    private Object value;

    public FieldValue(Object value) {
        this.value = value;
    }

    public ValueType getType() {
        if (value == null) return ValueType.NULL;
        if (value instanceof Number) return ValueType.NUMBER;
        if (value instanceof Boolean) return ValueType.BOOLEAN;
        // Null is tested first because instanceof is false for null; otherwise null would fall
        // through to STRING.
        return ValueType.STRING;
    }

    /**
     * The value as text, or dflt for null.
     */
    public String asString(String dflt) {
        return value == null ? dflt : value.toString();
    }
}
