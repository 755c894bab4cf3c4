package VallaVio;

/**
 * Compares values of any kind.
 */
public class ComparisonUtil {
    /**
     * Null sorts first; other values compare as Comparable.
     */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
        // Throws ClassCastException when a is not Comparable or cannot take b.
        return ((Comparable) a).compareTo(b);
    }
}
