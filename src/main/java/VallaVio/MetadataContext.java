package VallaVio;

/**
 * What a metadata computation is about.
 */
public class MetadataContext {
    private Object source;

    /**
     * The subject is held as given and may be of any type.
     */
    public MetadataContext(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
