package VallaVio;

/**
 * A literal in a statement, such as 'Customer' or 5.
 */
public class LiteralExpression implements Expression {
    private FieldValue value;

    public LiteralExpression(Object value) {
        this.value = new FieldValue(value);
    }

    public FieldValue getValue() {
        return value;
    }

    /**
     * Evaluation needs no context: the same wrapped value is returned each time.
     */
    @Override
    public FieldValue evaluate() {
        return value;
    }
}
