package VallaVio;

/**
 * A select item given as expression text that the server cannot evaluate.
 */
public class RawExpressionProperty extends ExpressionItem {
    public RawExpressionProperty(String text) {
        // No expression is attached; only the text is kept, as the name.
        super(text, null);
    }
}
