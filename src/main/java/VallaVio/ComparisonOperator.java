package VallaVio;

/**
 * The operators of a comparison, with their SQL text.
 */
public enum ComparisonOperator {
    EQ("="),
    /**
     * Not-equal is written != rather than <>.
     */
    NE("!="),
    LT("<"),
    LE("<="),
    GT(">"),
    GE(">="),
    LIKE("LIKE"),
    IN("IN"),
    IS("IS"),
    IS_NOT("IS NOT");

    private String text;

    ComparisonOperator(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
