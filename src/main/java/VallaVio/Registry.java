package VallaVio;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Keeps copies of query results by key.
 */
public class Registry {
    private Hashtable<String, MemoryResultSet> results = new Hashtable<String, MemoryResultSet>();

    /**
     * Keeps a copy of the result's rows under the key and rewinds the result.
     */
    public void register(String key, StatementNode operation, ResultSet result) throws Exception {
        List<Object[]> rows = new ArrayList<Object[]>();
        // Rewinds first, so rows the caller has already read are copied too.
        result.moveTo(-1);
        while (result.next()) {
            Object[] row = new Object[result.getColumnCount()];
            for (int i = 0; i < row.length; i++) row[i] = result.getValue(i);
            rows.add(row);
        }
        // Rewinds again, so the caller can read the result from its first row.
        result.moveTo(-1);
        // A later register under the same key replaces the earlier copy.
        results.put(key, new MemoryResultSet(result.getColumns(), rows));
    }

    /** The rows kept under the key, or null. */
    public ResultSet get(String key) {
        MemoryResultSet kept = results.get(key);
        if (kept == null) return null;
        // Every get rewinds the one kept copy, so callers of the same key share its cursor.
        kept.moveTo(-1);
        return kept;
    }
}
