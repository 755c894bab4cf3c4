/*
 * Runs CacheQueryCommand against an in-memory H2 store that is filled once for the class. It
 * checks the rows and column names that come back for cached SELECT trees with JSON, XML and DAY
 * functions, filters, ordering and JSON aggregates, for a plain query text, and the errors raised
 * when the command cannot run. Each run builds a fresh command, sets the provider, operation and
 * cacheable flag, and closes it in a finally block.
 */
package VallaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CacheQueryCommandTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive when connections close, so later
     * connections to this URL see the tables filled here; DATABASE_TO_LOWER stores unquoted names
     * in lower case.
     */
    private static final String URL = "jdbc:h2:mem:orders;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
    private static java.sql.Connection database;

    @BeforeAll
    static void fill() throws Exception {
        database = DriverManager.getConnection(URL);
        try (Statement statement = database.createStatement()) {
            statement.execute("CREATE TABLE orders(id INT, doc VARCHAR, xml VARCHAR)");
            statement.execute("INSERT INTO orders VALUES (1, '{\"cust\":{\"name\":\"Ann\"},\"lines\":[{\"qty\":2},{\"qty\":5}]}', '<o><c>Ann</c></o>'),"
                    + " (2, '{\"cust\":{\"name\":\"Bob\"},\"lines\":[{\"qty\":1}]}', '<o><c>Bob</c></o>')");
            statement.execute("CREATE TABLE parcels(pid INT, body VARCHAR, meta VARCHAR)");
            statement.execute("INSERT INTO parcels VALUES (1, '{\"v\":[4,null,2]}', ''), (2, '{\"v\":[\"x\",{}]}', ''), (3, '{}', '')");
        }
    }

    @AfterAll
    static void drop() throws Exception {
        database.close();
    }

    private static TableRef table(String name) {
        return new TableRef(new SchemaInfo(null, null, name));
    }

    private static FunctionProperty call(String name, String alias, KeyInfo... args) {
        PropertyList<KeyInfo> list = new PropertyList<KeyInfo>();
        list.addAll(Arrays.asList(args));
        FunctionProperty function = new FunctionProperty(name, list);
        function.setAlias(alias);
        return function;
    }

    private static StatementNode cached(String table) {
        SelectRequest select = new SelectRequest(table(table));
        select.getItems().add(new LinkedProperty("id"));
        // The path is passed as a literal after the column it reads, and each call's alias becomes
        // its result column name.
        select.getItems().add(call("JSON_EXTRACT", "name", new LinkedProperty("doc"), new LiteralExpression("$.cust.name")));
        select.getItems().add(call("JSON_SUM", "qty", new LinkedProperty("doc"), new LiteralExpression("$.lines[*].qty")));
        select.getItems().add(call("JSON_EXTRACT", "lines", new LinkedProperty("doc"), new LiteralExpression("$.lines")));
        select.getItems().add(call("XML_EXTRACT", "customer", new LinkedProperty("xml"), new LiteralExpression("/o/c")));
        select.getItems().add(call("DAY", "day", new LiteralExpression("2024-03-15")));
        return statement(select);
    }

    private static StatementNode statement(SelectRequest select) {
        ListOperation statement = new ListOperation(select.getTable());
        statement.setExpression(new SubqueryExpression(select));
        // The registry is later read under "select cached", so the stored key is this text trimmed
        // and lower-cased.
        statement.setQueryText(" SELECT Cached ");
        return statement;
    }

    private static Provider provider(int capabilities) {
        Provider provider = new Provider(capabilities);
        provider.setDefaultSchema("public");
        provider.setStoreUrl(URL);
        return provider;
    }

    private static ResultSet run(Provider provider, StatementNode operation) throws Exception {
        CacheQueryCommand command = new CacheQueryCommand();
        command.setProvider(provider);
        command.setOperation(operation);
        command.setCacheable(true);
        try {
            return command.run();
        } finally {
            command.close();
        }
    }

    private static List<List<Object>> rows(ResultSet result) throws Exception {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        while (result.next()) {
            List<Object> row = new ArrayList<Object>();
            for (int i = 0; i < result.getColumnCount(); i++) row.add(result.getValue(i));
            rows.add(row);
        }
        return rows;
    }

    @Test
    void cachedQueryExtractsFromTheDocuments() throws Exception {
        Provider provider = provider(128);
        ResultSet result = run(provider, cached("orders"));
        // qty sums the matched quantities as a double: 2 + 5 gives 7.0 for the first order and 1.0
        // for the second; DAY returns "15" as text.
        List<List<Object>> expected = List.of(List.of(1, "Ann", 7.0, "[{\"qty\":2},{\"qty\":5}]", "Ann", "15"),
                List.of(2, "Bob", 1.0, "[{\"qty\":1}]", "Bob", "15"));
        assertEquals(expected, rows(result));
        assertEquals(List.of("id", "name", "qty", "lines", "customer", "day"),
                Arrays.stream(result.getColumns()).map(ColumnDef::getName).toList());
        assertEquals(expected, rows(provider.getRegistry().get("select cached")));

        // Setting the session limit to 1 caps the next run at one row.
        provider.getSession().limit = 1;
        assertEquals(1, rows(run(provider, cached("orders"))).size());
    }

    @Test
    void filterAndOrderNameTheStoreColumns() throws Exception {
        SelectRequest select = new SelectRequest(table("parcels"));
        // PID and Pid still match the lower-case pid column, and pid < 3 ordered descending gives
        // 2 and then 1.
        select.getItems().add(new LinkedProperty("PID"));
        select.setFilter(new ComparisonExpression(new LinkedProperty("PID"), ComparisonOperator.LT, new LiteralExpression(3)));
        select.getOrderByItems().add(new OrderByItem(new LinkedProperty("Pid"), SortDirection.Desc));
        assertEquals(List.of(List.of(2), List.of(1)), rows(run(provider(128), statement(select))));
    }

    @Test
    void jsonAggregatesTakeOnlyTheNumbers() throws Exception {
        SelectRequest select = new SelectRequest(table("parcels"));
        for (String name : new String[] { "JSON_SUM", "JSON_AVG", "JSON_MAX", "JSON_MIN", "JSON_COUNT" }) {
            select.getItems().add(call(name, name, new LinkedProperty("body"), new LiteralExpression("$.v[*]")));
        }
        select.getOrderByItems().add(new OrderByItem(new LinkedProperty("pid"), SortDirection.Asc));
        // Sum, average, max and min use only numbers: [4,null,2] sums to 6.0 and averages 6 / 2 =
        // 3.0 rather than 6 / 3, while JSON_COUNT counts all 3 matches. With no numbers the others
        // are null, and a body with no v counts 0.
        assertEquals(List.of(List.of(6.0, 3.0, 4.0, 2.0, 3), Arrays.asList(null, null, null, null, 2), Arrays.asList(null, null, null, null, 0)),
                rows(run(provider(128), statement(select))));
    }

    @Test
    void plainQueryRunsItsText() throws Exception {
        ListOperation statement = new ListOperation(table("orders"));
        // With no expression set, the command runs the query text as it is given.
        statement.setQueryText("SELECT id FROM orders ORDER BY id");
        assertEquals(List.of(List.of(1), List.of(2)), rows(run(provider(128), statement)));
    }

    @Test
    void refusesWhatItCannotRun() {
        // A provider built with 8 is refused where one built with 128 runs, and the message names
        // the operation.
        assertEquals("The provider does not allow the \"CACHE QUERY\" operation.",
                assertThrows(AdapterException.class, () -> run(provider(8), cached("orders"))).getMessage());
        assertEquals("Invalid query [<NULL>].", assertThrows(AdapterException.class, () -> run(provider(128), null)).getMessage());
        // An operation without a table is refused with its text in the message, and an unknown
        // table fails when its schema is looked up.
        ListOperation noSource = new ListOperation(null);
        noSource.setQueryText("SELECT 1");
        assertEquals("Invalid query [SELECT 1].", assertThrows(AdapterException.class, () -> run(provider(128), noSource)).getMessage());
        assertEquals("Unable to get schema.", assertThrows(AdapterException.class, () -> run(provider(128), cached("nothing"))).getMessage());
    }
}
