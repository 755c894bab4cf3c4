package VallaVio;

/**
 * A call of a function in a select list, such as JSON_EXTRACT(doc, '$.cust.name'); its arguments
 * are columns (properties) and literals.
 */
public class FunctionProperty extends ExpressionItem implements Context {
    private PropertyList<KeyInfo> args;

    public FunctionProperty(String name, PropertyList<KeyInfo> args) {
        // Unlike HiddenProperty, no LinkedProperty is passed; name is the function's name.
        super(name, null);
        this.args = args;
    }

    public PropertyList<KeyInfo> getArgs() {
        return args;
    }
}
