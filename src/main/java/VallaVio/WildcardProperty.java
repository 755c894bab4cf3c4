package VallaVio;

/**
 * The * of a select list.
 */
public class WildcardProperty extends ExpressionItem {
    public WildcardProperty() {
        super("*", null);
    }
}
