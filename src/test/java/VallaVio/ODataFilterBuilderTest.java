/*
 * Tests ODataFilterBuilder, which is built from a table's column set from ConnectionSettings, a
 * request and an operation; after execute it exposes a filter string, select list, order-by,
 * collected key values, nested names and update values. The static helpers table, compare, and and
 * select build request trees and are package-visible so SDataEntityAdapterTest reuses them. The
 * cases show request columns renamed to server names, such as TradingAccountReference to
 * reference. They also show a ContactUUID equality taken out of the filter into the collected
 * values, and andCompatible cleared when the where clause cannot be sent as one plain conjunction.
 */
package VallaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ODataFilterBuilderTest {
    static TableRef table(String name) {
        // Only the table name is given; the first two SchemaInfo arguments stay null.
        return new TableRef(new SchemaInfo(null, null, name));
    }

    static ComparisonExpression compare(String column, ComparisonOperator operator, Object value) {
        return new ComparisonExpression(new LinkedProperty(column), operator, new LiteralExpression(value));
    }

    static Expression and(Expression left, Expression right) {
        return new LogicalExpression(left, LogicalOperator.And, right);
    }

    static SelectRequest select(String table, Expression where, String... columns) {
        SelectRequest request = new SelectRequest(table(table));
        for (String column : columns) {
            request.getItems().add(new LinkedProperty(column));
        }
        request.setFilter(where);
        return request;
    }

    private static ODataFilterBuilder run(String table, DataOperation request, Operation operation) throws Exception {
        // The column set is looked up by table name alone, with null as the first argument.
        ODataFilterBuilder builder = new ODataFilterBuilder(ConnectionSettings.getColumnSet(null, table), request, operation);
        builder.execute();
        return builder;
    }

    @Test
    void translatesASelectOnContacts() throws Exception {
        SelectRequest request = select("Contacts", and(and(compare("Type", ComparisonOperator.EQ, "Customer"),
                compare("TradingAccountReference", ComparisonOperator.EQ, "ACME01")),
                compare("ContactUUID", ComparisonOperator.EQ, "u1")), "FirstName", "TradingAccountReference", "ContactUUID");
        request.getOrderByItems().add(new OrderByItem(new LinkedProperty("FamilyName"), SortDirection.Desc));
        ODataFilterBuilder builder = run("Contacts", request, Operation.SELECT);
        // Only the Type and TradingAccountReference conditions reach the filter; the ContactUUID
        // equality is removed from it and appears in getCollectedValues instead.
        assertEquals("type eq \"Customer\" and reference eq \"ACME01\"", builder.getFilter());
        assertEquals(List.of("u1"), builder.getCollectedValues());
        assertEquals("firstname,reference,uuid", builder.getSelectList());
        assertEquals("familyName desc", builder.getOrderBy());
        // andCompatible stays true here because every condition was either sent in the filter or
        // collected as a key.
        assertTrue(builder.andCompatible);
    }

    @Test
    void writesDatesNumbersListsAndMirroredComparisons() throws Exception {
        Expression where = and(and(compare("Date", ComparisonOperator.GE, "2020-01-01"),
                new ComparisonExpression(new LiteralExpression(5), ComparisonOperator.LT, new LinkedProperty("NetTotal"))),
                new ComparisonExpression(new LinkedProperty("Type"), ComparisonOperator.IN,
                        new ListExpression(new LiteralExpression("A"), new LiteralExpression("B"))));
        // The mirrored 5 < NetTotal is rewritten with the column first as netTotal gt 5, dates are
        // wrapped in @, and IN list items use single quotes, while a plain string comparison uses
        // double quotes.
        assertEquals("date ge @2020-01-01@ and netTotal gt 5 and type in ('A','B')",
                run("SalesOrders", select("SalesOrders", where), Operation.SELECT).getFilter());
    }

    @Test
    void nullIsWrittenBareWhateverTheColumnType() throws Exception {
        // IS and IS_NOT with null give eq null and ne null, a NOT around IS null gives ne null
        // too, and even the date column writes null without @ marks.
        assertEquals("title eq null", run("Contacts", select("Contacts", compare("Title", ComparisonOperator.IS, null)), Operation.SELECT).getFilter());
        assertEquals("title ne null", run("Contacts", select("Contacts", compare("Title", ComparisonOperator.IS_NOT, null)), Operation.SELECT).getFilter());
        assertEquals("title ne null", run("Contacts", select("Contacts",
                new NotExpression(compare("Title", ComparisonOperator.IS, null))), Operation.SELECT).getFilter());
        assertEquals("date eq null", run("SalesOrders", select("SalesOrders", compare("Date", ComparisonOperator.IS, null)), Operation.SELECT).getFilter());
    }

    @Test
    void negationsAndDisjunctions() throws Exception {
        Expression customer = compare("Type", ComparisonOperator.EQ, "Customer");
        ODataFilterBuilder not = run("Contacts", select("Contacts", new NotExpression(customer)), Operation.SELECT);
        // A NOT over a single comparison is pushed down by inverting eq to ne, so andCompatible
        // stays true.
        assertEquals("type ne \"Customer\"", not.getFilter());
        assertTrue(not.andCompatible);

        Expression both = and(compare("Type", ComparisonOperator.EQ, "A"), compare("FirstName", ComparisonOperator.EQ, "B"));
        ODataFilterBuilder notBoth = run("Contacts", select("Contacts", new NotExpression(both)), Operation.SELECT);
        // A NOT over an AND cannot be pushed down: nothing is sent and andCompatible becomes
        // false.
        assertEquals("", notBoth.getFilter());
        assertFalse(notBoth.andCompatible);

        Expression or = and(customer, new LogicalExpression(compare("FirstName", ComparisonOperator.EQ, "A"),
                LogicalOperator.Or, compare("FirstName", ComparisonOperator.EQ, "B")));
        ODataFilterBuilder disjunction = run("Contacts", select("Contacts", or), Operation.SELECT);
        // The OR branch is dropped while the Type condition next to it is still sent;
        // andCompatible false marks that the filter sent is not the whole condition.
        assertEquals("type eq \"Customer\"", disjunction.getFilter());
        assertFalse(disjunction.andCompatible);

        ODataFilterBuilder notKey = run("Contacts", select("Contacts",
                new NotExpression(compare("ContactUUID", ComparisonOperator.EQ, "u1"))), Operation.SELECT);
        // A negated key comparison is not collected as a key value.
        assertEquals(List.of(), notKey.getCollectedValues());
        assertFalse(notKey.andCompatible);
    }

    @Test
    void selectListDropsForNestedAndRawItems() throws Exception {
        ODataFilterBuilder nested = run("Contacts", select("Contacts", null, "FirstName", "PostalAddressName", "Phone1Text"), Operation.SELECT);
        // PostalAddressName and Phone1Text belong to nested collections, which are reported as
        // postalAddresses and phones. Once any nested item is asked for, the select list is left
        // empty.
        assertEquals("", nested.getSelectList());
        assertEquals(List.of("postalAddresses", "phones"), nested.getNestedNames());

        SelectRequest raw = select("Contacts", null, "FirstName");
        raw.getItems().add(new RawExpressionProperty("FirstName || 'x'"));
        ODataFilterBuilder rawBuilder = run("Contacts", raw, Operation.SELECT);
        // A raw expression item also empties the select list and sets clientEvaluation.
        assertEquals("", rawBuilder.getSelectList());
        assertTrue(rawBuilder.clientEvaluation);
    }

    @Test
    void orderByWritesOnlyColumns() throws Exception {
        SelectRequest request = select("Contacts", null);
        // Order items that are not columns, such as this literal, are skipped rather than refused.
        request.getOrderByItems().add(new OrderByItem(new LiteralExpression(1), SortDirection.Asc));
        request.getOrderByItems().add(new OrderByItem(new LinkedProperty("FamilyName"), SortDirection.Asc));
        request.getOrderByItems().add(new OrderByItem(new LinkedProperty("ContactUUID"), SortDirection.Desc));
        assertEquals("familyName asc,uuid desc", run("Contacts", request, Operation.SELECT).getOrderBy());
    }

    @Test
    void updateGathersValuesFromTheFilter() throws Exception {
        DataOperation update = new DataOperation(table("Contacts"));
        // Only equalities give update values: the negated Type condition adds nothing, and the
        // mirrored "Lee" = FamilyName still maps FamilyName to Lee, keyed by request column names.
        update.setFilter(and(new NotExpression(compare("Type", ComparisonOperator.EQ, "A")),
                and(compare("ContactUUID", ComparisonOperator.EQ, "u1"),
                        new ComparisonExpression(new LiteralExpression("Lee"), ComparisonOperator.EQ, new LinkedProperty("FamilyName")))));
        assertEquals(Map.of("ContactUUID", "u1", "FamilyName", "Lee"), run("Contacts", update, Operation.UPDATE).getUpdateValues());
    }

    @Test
    void unsupportedFiltersAndOrderingAreRefused() {
        // Each refusal throws AdapterException with an exact message: LIKE, a nested column in the
        // filter, an unknown column, and ordering by a nested column.
        AdapterException like = assertThrows(AdapterException.class,
                () -> run("Contacts", select("Contacts", compare("FirstName", ComparisonOperator.LIKE, "A%")), Operation.SELECT));
        assertEquals("LIKE operator not supported for server-side filtering.", like.getMessage());
        AdapterException nested = assertThrows(AdapterException.class,
                () -> run("Contacts", select("Contacts", compare("Phone1Text", ComparisonOperator.EQ, "x")), Operation.SELECT));
        assertEquals("Filtering using nested values is not supported: Phone1Text", nested.getMessage());
        AdapterException unknown = assertThrows(AdapterException.class,
                () -> run("Contacts", select("Contacts", compare("Nickname", ComparisonOperator.EQ, "x")), Operation.SELECT));
        assertEquals("Unknown column [Nickname].", unknown.getMessage());
        SelectRequest request = select("Contacts", null);
        request.getOrderByItems().add(new OrderByItem(new LinkedProperty("PostalAddressName"), SortDirection.Asc));
        AdapterException order = assertThrows(AdapterException.class, () -> run("Contacts", request, Operation.SELECT));
        assertEquals("Ordering by nested values is not supported: PostalAddressName", order.getMessage());
    }
}
