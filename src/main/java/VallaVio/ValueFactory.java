package VallaVio;

/**
 * Makes items for values.
 */
public class ValueFactory {
    /**
     * A copy of the item at the position the value gives.
     */
    public static Item resolve(Item item, int value, Context context) {
        // setIndex goes to the result of copy(), never to the item passed in.
        Item resolved = item.copy();
        resolved.setIndex(value);
        return resolved;
    }
}
