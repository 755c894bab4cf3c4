package VallaVio;

/**
 * A value that a node or an item stands for.
 */
public class ItemBase {
    private Object value;

    public ItemBase(Object value) {
        // Stored as given, including null.
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
