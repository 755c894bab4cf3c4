package VallaVio;

/**
 * Told of the events of reading a result: the query, its columns and parameters, rows, cells and
 * warnings.
 */
public interface ResultListener {
    void onQuery(String catalog, String schema, String table, String text);

    void onColumns(int type, int size, boolean[] readonly);

    void onParam(String name, String value);

    void onRow(String catalog, String schema, String obj, long n, String type, String display, String value,
            String name, String primaryKey, boolean updatable, boolean searchable);

    void onCell(int state, String value, String display, long n, String text, String name, String key);

    void onWarning(String code, String text);
}
