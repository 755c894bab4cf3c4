/*
 * Runs SDataEntityAdapter and ComputePriceOperation over HTTP against a local server started
 * before each test and stopped after it. Each test starts with an empty server. The Connection
 * carries the base URL and credentials, and some tests set PageSize as well. run wraps a QueryDef
 * and inputs in a RequestContext, executes the adapter and returns its rows. The tests insert
 * contacts, then check paging with rows@next, key lookups, update and delete, nested lines and
 * date conversion in the stored JSON, price totals and refused calls.
 */
package VallaVio;

import static VallaVio.ODataFilterBuilderTest.and;
import static VallaVio.ODataFilterBuilderTest.compare;
import static VallaVio.ODataFilterBuilderTest.table;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.SdataStandIn;

class SDataEntityAdapterTest {
    private SdataStandIn server;
    private Connection connection;

    @BeforeEach
    void start() throws Exception {
        // Port 0 is passed in and the real port is read back with getPort to build the URL.
        server = SdataStandIn.start(0);
        connection = new Connection();
        connection.setProperty("URL", "http://127.0.0.1:" + server.getPort() + "/sdata/accounts50/GCRM/{02D3ABCD-0000}/");
        connection.setProperty("User", "manager");
        connection.setProperty("Password", "secret");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private List<MessageMap> run(QueryDef query, MessageMap inputs) throws Exception {
        RequestContext context = RequestContext.forTable(connection, query, inputs);
        new SDataEntityAdapter().execute(context);
        return context.getRows();
    }

    private static QueryDef write(Operation operation, String table, Expression where, String... namesAndValues) {
        DataOperation root = new DataOperation(table(table));
        // Arguments come in name/value pairs, so their count must be even or namesAndValues[i + 1]
        // goes out of bounds.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            root.getItems().add(new ExpressionItem(namesAndValues[i], new LiteralExpression(namesAndValues[i + 1])));
        }
        root.setFilter(where);
        return new QueryDef(operation, root);
    }

    private String insertContact(String first, String family) throws Exception {
        List<MessageMap> rows = run(write(Operation.INSERT, "Contacts", null, "FirstName", first, "FamilyName", family,
                "TradingAccountReference", "ACME01", "Type", "Customer", "Phone1Text", "0123-" + first, "Phone1Type", "Work"), new MessageMap());
        assertEquals(1, rows.size());
        assertEquals("true", rows.get(0).get("success"));
        return rows.get(0).get("ContactUUID");
    }

    private static QueryDef customers(int limit) {
        SelectRequest select = ODataFilterBuilderTest.select("Contacts", and(compare("Type", ComparisonOperator.EQ, "Customer"),
                compare("TradingAccountReference", ComparisonOperator.EQ, "ACME01")), "ContactUUID", "FirstName", "FamilyName", "TradingAccountReference", "Phone1Text");
        select.getOrderByItems().add(new OrderByItem(new LinkedProperty("FamilyName"), SortDirection.Desc));
        QueryDef query = new QueryDef(Operation.SELECT, select);
        // Callers pass -1 where they want every matching row, which then comes back through
        // paging.
        query.getLimits().setMaxRows(limit);
        return query;
    }

    private List<String> names(List<MessageMap> rows) {
        List<String> names = new ArrayList<String>();
        for (MessageMap row : rows) names.add(row.get("FirstName") + " " + row.get("FamilyName") + " " + row.get("TradingAccountReference"));
        return names;
    }

    @Test
    void insertsAndQueriesPageByPage() throws Exception {
        String ann = insertContact("Ann", "Lee");
        insertContact("Bob", "Kay");
        insertContact("Cy", "Abe");
        // Ordered by FamilyName descending, the rows run Lee, Kay, Abe, so a limit of 2 keeps the
        // first two.
        assertEquals(List.of("Ann Lee ACME01", "Bob Kay ACME01"), names(run(customers(2), new MessageMap())));
        // With PageSize 1, each run returns one row carrying rows@next. That value is fed back as
        // the only input until it comes back null, which takes three runs here.
        connection.setProperty("PageSize", "1");
        List<MessageMap> all = new ArrayList<MessageMap>();
        MessageMap inputs = new MessageMap();
        do {
            List<MessageMap> page = run(customers(-1), inputs);
            assertEquals(1, page.size());
            all.addAll(page);
            inputs = new MessageMap();
            inputs.set("rows@next", page.get(0).get("rows@next"));
        } while (inputs.get("rows@next") != null);
        assertEquals(List.of("Ann Lee ACME01", "Bob Kay ACME01", "Cy Abe ACME01"), names(all));
        assertEquals(ann, all.get(0).get("ContactUUID"));
        assertEquals("0123-Ann", all.get(0).get("Phone1Text"));

        connection.setProperty("PageSize", "2");
        List<MessageMap> limited = run(customers(3), new MessageMap());
        // With PageSize 2 and a limit of 3, the last row of the first page carries the
        // continuation "2|3".
        assertEquals("2|3", limited.get(1).get("rows@next"));
    }

    @Test
    void keyValuesAreLookedUpOneByOne() throws Exception {
        String ann = insertContact("Ann", "Lee");
        insertContact("Bob", "Kay");
        QueryDef byKey = new QueryDef(Operation.SELECT, ODataFilterBuilderTest.select("Contacts",
                compare("ContactUUID", ComparisonOperator.EQ, ann), "FirstName"));
        // An equality on the key column is answered by looking up that one key, and an unknown key
        // gives zero rows, not an error.
        assertEquals(List.of("Ann"), run(byKey, new MessageMap()).stream().map(r -> r.get("FirstName")).toList());
        QueryDef unknown = new QueryDef(Operation.SELECT, ODataFilterBuilderTest.select("Contacts",
                compare("ContactUUID", ComparisonOperator.EQ, "nobody"), "FirstName"));
        assertEquals(0, run(unknown, new MessageMap()).size());
    }

    @Test
    void updatesAndDeletes() throws Exception {
        String ann = insertContact("Ann", "Lee");
        String bob = insertContact("Bob", "Kay");
        List<MessageMap> updated = run(write(Operation.UPDATE, "Contacts", compare("ContactUUID", ComparisonOperator.EQ, ann),
                "FirstName", "Anna"), new MessageMap());
        // The update returns the key it changed together with success "true".
        assertEquals(ann, updated.get(0).get("ContactUUID"));
        assertEquals("true", updated.get(0).get("success"));
        assertEquals(List.of("Anna Lee ACME01", "Bob Kay ACME01"), names(run(customers(-1), new MessageMap())));

        QueryDef delete = write(Operation.DELETE, "Contacts", compare("ContactUUID", ComparisonOperator.EQ, bob));
        assertEquals("true", run(delete, new MessageMap()).get(0).get("success"));
        assertEquals(List.of("Anna Lee ACME01"), names(run(customers(-1), new MessageMap())));
        // Deleting the same key a second time surfaces the server's diagnosis message as an
        // AdapterException.
        AdapterException again = assertThrows(AdapterException.class, () -> run(delete, new MessageMap()));
        assertEquals("ApplicationDiagnosis:Unable to locate the specified object ''", again.getMessage());
    }

    /** The resource as the server stores it, read straight from its URL. */
    private String stored(String resource, String key) throws Exception {
        // The braces in the base URL are percent-encoded before opening it, and the raw JSON the
        // server holds is returned as text.
        return new String(new java.net.URL(connection.getProperty("URL").replace("{", "%7B").replace("}", "%7D")
                + resource + "('" + key + "')").openStream().readAllBytes());
    }

    @Test
    void insertsLinesAndDates() throws Exception {
        String lines = "<SalesOrderLineItems><Row><CommodityUUID>C1</CommodityUUID><Quantity>2</Quantity><Type>Standard</Type></Row>"
                + "<Row><CommodityUUID>C2</CommodityUUID><Quantity>3</Quantity><Type>Standard</Type></Row></SalesOrderLineItems>";
        // DueDate given as 10/05/2015 is read back as 2015-10-05, that is month first. The
        // ItemsAggregate XML becomes salesOrderLines resources with the commodity wrapped as a
        // $uuid, and no Row element is stored.
        String order = run(write(Operation.INSERT, "SalesOrders", null, "TradingAccountUUID", "T1", "DueDate", "10/05/2015",
                "ItemsAggregate", lines), new MessageMap()).get(0).get("SalesOrderUUID");
        assertNotNull(order);
        QueryDef read = new QueryDef(Operation.SELECT, ODataFilterBuilderTest.select("SalesOrders",
                compare("SalesOrderUUID", ComparisonOperator.EQ, order)));
        MessageMap row = run(read, new MessageMap()).get(0);
        assertEquals("2015-10-05", row.get("DueDate"));
        assertEquals("T1", row.get("TradingAccountUUID"));
        String stored = stored("salesOrders", order);
        assertTrue(stored.contains("\"salesOrderLines\":{\"$resources\":[{\"commodity\":{\"$uuid\":\"C1\"},\"quantity\":\"2\",\"type\":\"Standard\""));
        assertTrue(stored.contains("{\"commodity\":{\"$uuid\":\"C2\"},\"quantity\":\"3\""));
        assertTrue(stored.contains("\"dueDate\":\"2015-10-05T00:00:00+00:00\""));
        assertFalse(stored.contains("Row"));
        // Phone1Text#0 and Phone2Text#0 each become one entry of the phones collection.
        String dee = run(write(Operation.INSERT, "Contacts", null, "FirstName", "Dee", "Phone1Text#0", "555", "Phone2Text#0", "666"),
                new MessageMap()).get(0).get("ContactUUID");
        String contact = stored("contacts", dee);
        assertTrue(contact.contains("\"phones\":{\"$resources\":[{\"text\":\"555\""), contact);
        assertTrue(contact.contains("{\"text\":\"666\""), contact);
        // Line items can also be inserted on their own as a resource.
        assertEquals("true", run(write(Operation.INSERT, "SalesOrderLineItems", null, "SalesOrderLineItemUUID", "L1",
                "Type", "Standard", "Quantity", "1"), new MessageMap()).get(0).get("success"));
    }

    @Test
    void computesPrices() throws Exception {
        // put seeds the server with a trading account and two commodities for the price
        // calculation.
        server.put("tradingAccounts", "T1", Map.of("discount", "10"));
        server.put("commodities", "C1", Map.of("salesPrice", "10", "cost", "6"));
        server.put("commodities", "C2", Map.of("salesPrice", "5", "cost", "2"));
        MessageMap inputs = new MessageMap();
        inputs.set("tradingAccount", "T1");
        inputs.set("commodity", "C1,C2");
        inputs.set("quantity", "2,3");
        RequestContext context = RequestContext.forProcedure(connection, "ComputePrice", inputs);
        new ComputePriceOperation().execute(context);
        assertEquals(1, context.getRows().size());
        MessageMap row = context.getRows().get(0);
        // Net before discount is 2×10 + 3×5 = 35 and the 10 percent discount is 3.50, so net is
        // 31.50. Cost is 2×6 + 3×2 = 18, giving profit 13.50; tax is 6.30, 20 percent of net, so
        // gross is 37.80.
        assertEquals(List.of("31.50", "13.50", "37.80", "6.30", "3.50", "true"), List.of(row.get("NetTotal"), row.get("ProfitTotal"),
                row.get("GrossTotal"), row.get("TaxTotal"), row.get("DiscountTotal"), row.get("success")));
    }

    @Test
    void refusesBadCalls() throws Exception {
        // Each message maps to a call that must fail with exactly that text: a delete on
        // sys_connect, an update with no key, an insert setting the read-only key, and an insert
        // with an empty required Phone1Text.
        Map<String, QueryDef> calls = Map.of(
                "Resource must be set.", write(Operation.DELETE, "sys_connect", null),
                "ContactUUID must be set.", write(Operation.UPDATE, "Contacts", null, "FirstName", "Anna"),
                "The  column [ContactUUID] is ReadOnly and cannot be modified.", write(Operation.INSERT, "Contacts", null, "ContactUUID", "u"),
                "Phone1Text is a required field.", write(Operation.INSERT, "Contacts", null, "FirstName", "Ann", "Phone1Text", ""));
        for (Map.Entry<String, QueryDef> call : calls.entrySet()) {
            assertEquals(call.getKey(), assertThrows(AdapterException.class, () -> run(call.getValue(), new MessageMap())).getMessage());
        }
        MessageMap inputs = new MessageMap();
        inputs.set("tradingAccount", "T1");
        inputs.set("commodity", "C1,C2");
        // One quantity for two commodities is refused before any price is computed.
        inputs.set("quantity", "2");
        AdapterException counts = assertThrows(AdapterException.class,
                () -> new ComputePriceOperation().execute(RequestContext.forProcedure(connection, "ComputePrice", inputs)));
        assertEquals("The number of quantities does not match the number of commodities entered.", counts.getMessage());
    }
}
