package VallaVio;

/**
 * A ranked entry: what it describes, its key, its position and quantity, and whether it is active.
 */
public class Item extends ItemBase {
    private ColumnDef descriptor;
    private Object key;
    private int index;
    private int quantity;
    private boolean active;

    public Item(ColumnDef descriptor, Object key, int index, int quantity, boolean active) {
        // The key is also the base value, so getValue and getKey return the same object.
        super(key);
        this.descriptor = descriptor;
        this.key = key;
        this.index = index;
        this.quantity = quantity;
        this.active = active;
    }

    public ColumnDef getDescriptor() {
        return descriptor;
    }

    public Object getKey() {
        return key;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Descriptor and key are shared with the copy, while index and quantity can then change apart.
     */
    public Item copy() {
        return new Item(descriptor, key, index, quantity, active);
    }

    /**
     * Items are in the order of their positions.
     */
    public int compareTo(ItemBase other, Context context) {
        // Only index decides the order, and equal indexes compare as 0. other must be an Item, or
        // the cast throws ClassCastException.
        return Integer.compare(index, ((Item) other).index);
    }
}
