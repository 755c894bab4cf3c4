/*
 * Signals that an rsb:break element was used outside an enum or call element.
 */
package VallaVio;

public class BreakMisuseException extends ScriptElementException {
    public BreakMisuseException(ScriptElement element) {
        super("rsb:break", "rsb:break can only be used within a enum or call", element);
    }
}
