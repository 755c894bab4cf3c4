package VallaVio;

/**
 * Holds an item in the place of another.
 */
public class WrapperItem<T> {
    private T item;

    public WrapperItem(T item) {
        this.item = item;
    }

    public T getItem() {
        return item;
    }

    /**
     * Replacing the item lets one wrapper keep its place while what it holds changes.
     */
    public void setItem(T item) {
        this.item = item;
    }
}
