package VallaVio;

/**
 * A column that a statement reads for its own use and does not return.
 */
public class HiddenProperty extends ExpressionItem {
    public HiddenProperty(String name) {
        // Links to the column of the same name, so the statement reads it.
        super(name, new LinkedProperty(name));
    }
}
