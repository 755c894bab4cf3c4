/*
 * Serves a DataStore over a JDBC connection in two steps. The first execute turns a QueryRequest
 * into a PreparedStatement with its parameters bound. The second execute runs it and copies the
 * rows into a MemoryResultSet. open must run first, since every other call uses its connection.
 */
package VallaVio;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * A DataStore over a JDBC database, by default H2 in memory.
 */
public class JdbcDataStore implements DataStore {
    private String url;
    private java.sql.Connection connection;

    public JdbcDataStore(String url) {
        this.url = url;
    }

    @Override
    public void open() throws Exception {
        connection = DriverManager.getConnection(url);
    }

    @Override
    public void close() throws Exception {
        if (connection != null) connection.close();
        // Clearing the field lets close be called again without closing twice.
        connection = null;
    }

    @Override
    public ColumnDef[] getColumns(String catalog, String schema, String table, String columnPattern) throws Exception {
        List<ColumnDef> columns = new ArrayList<ColumnDef>();
        try (java.sql.ResultSet found = connection.getMetaData().getColumns(catalog, schema, table, columnPattern)) {
            while (found.next()) {
                ColumnDef column = new ColumnDef(found.getString("COLUMN_NAME"), found.getString("COLUMN_NAME"),
                        found.getInt("DATA_TYPE"), found.getInt("COLUMN_SIZE"));
                // ORDINAL_POSITION counts from 1, so the index counts from 0, like the result
                // columns below.
                column.setIndex(found.getInt("ORDINAL_POSITION") - 1);
                columns.add(column);
            }
        }
        return columns.toArray(new ColumnDef[0]);
    }

    @Override
    public Object execute(QueryRequest request) throws Exception {
        String sql;
        List<Object> parameters = new ArrayList<Object>();
        if (request.getQuery() != null) {
            DefaultSqlFormatter formatter = new DefaultSqlFormatter();
            sql = formatter.format(request.getQuery());
            parameters.addAll(formatter.getParameters());
        } else {
            sql = request.getOperation().getQueryText();
        }
        // Request parameters come after the formatter's: with two formatter values, the first
        // request parameter binds to placeholder 3.
        if (request.getParams() != null) parameters.addAll(Arrays.asList(request.getParams()));
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.size(); i++) statement.setObject(i + 1, parameters.get(i));
        // Returned prepared but not run; the second execute runs it.
        return statement;
    }

    /**
     * Bindings, when given, take the place of the parameters from the first on; the option
     * "timeout" limits the query to that many seconds.
     */
    @Override
    public ResultSet execute(Object prepared, Object[] bindings, Hashtable<String, String> options) throws Exception {
        PreparedStatement statement = (PreparedStatement) prepared;
        // bindings[0] replaces parameter 1; positions past the bindings keep their values.
        for (int i = 0; bindings != null && i < bindings.length; i++) statement.setObject(i + 1, bindings[i]);
        // Whole seconds; a non-numeric value makes parseInt throw.
        if (options != null && options.get("timeout") != null) statement.setQueryTimeout(Integer.parseInt(options.get("timeout")));
        try (java.sql.ResultSet rows = statement.executeQuery()) {
            ResultSetMetaData meta = rows.getMetaData();
            ColumnDef[] columns = new ColumnDef[meta.getColumnCount()];
            for (int i = 0; i < columns.length; i++) {
                // The label is used, so an AS alias names the column.
                columns[i] = new ColumnDef(meta.getColumnLabel(i + 1), meta.getColumnLabel(i + 1), meta.getColumnType(i + 1), meta.getPrecision(i + 1));
                columns[i].setIndex(i);
            }
            List<Object[]> values = new ArrayList<Object[]>();
            while (rows.next()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < row.length; i++) row[i] = rows.getObject(i + 1);
                values.add(row);
            }
            // The rows are copied before this block closes the JDBC result set, so the returned
            // set stays readable afterwards.
            return new MemoryResultSet(columns, values);
        }
    }
}
