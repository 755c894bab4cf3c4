package VallaVio;

/**
 * Raised when a script element is used where it is not allowed; carries the element's tag and the
 * element itself.
 */
public class ScriptElementException extends Exception {
    private String tag;
    private ScriptElement element;

    /**
     * The tag and element are kept apart from the message, so callers can report which element
     * failed.
     */
    public ScriptElementException(String tag, String message, ScriptElement element) {
        super(message);
        this.tag = tag;
        this.element = element;
    }

    public String getTag() {
        return tag;
    }

    public ScriptElement getElement() {
        return element;
    }
}
