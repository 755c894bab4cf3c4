package VallaVio;

/**
 * Writes a QueryDef as SQL.
 */
public interface SqlFormatter {
    String format(QueryDef query) throws Exception;
}
