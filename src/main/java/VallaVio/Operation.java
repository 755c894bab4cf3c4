package VallaVio;

/**
 * The kind of a statement.
 */
public enum Operation {
    /**
     * ListOperation uses SELECT; the other three change rows.
     */
    SELECT,
    INSERT,
    UPDATE,
    DELETE
}
