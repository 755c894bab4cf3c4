package VallaVio;

/**
 * The direction of an ORDER BY item.
 */
public enum SortDirection {
    Asc,
    Desc
}
