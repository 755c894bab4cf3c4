package VallaVio;

import java.util.Hashtable;

/**
 * A database that queries run in: it prepares a request and executes what it prepared.
 */
public interface DataStore {
    void open() throws Exception;

    void close() throws Exception;

    /**
     * Gives the column definitions of a table, the columns chosen by columnPattern.
     */
    ColumnDef[] getColumns(String catalog, String schema, String table, String columnPattern) throws Exception;

    /** Prepares a request: a statement's text as it is, or a QueryDef as DefaultSqlFormatter writes it. */
    Object execute(QueryRequest request) throws Exception;

    /** Executes what execute(QueryRequest) prepared; the rows are held in memory. */
    ResultSet execute(Object prepared, Object[] bindings, Hashtable<String, String> options) throws Exception;
}
