/*
 * Exercises statement commands: UpsertCommand's permission, bulk-mode and target checks,
 * OperationRequest ids, passthrough flag and option keys, StatementGroup visiting order, the
 * gating in AbstractSdataOp, and the copies made by NamedFlagValue and NestedScope. The helpers
 * build an orders table in the public schema and add numbered literal items, and the upsert helper
 * wires a Provider with capability bits, per-table capabilities and a batch operation mode into a
 * command that enforces support.
 */
package VallaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.Test;

class StatementCommandsTest {
    private static TableRef orders() {
        return new TableRef(new SchemaInfo(null, "public", "orders"));
    }

    private static DataOperation withItems(DataOperation operation, int count) {
        for (int i = 0; i < count; i++) operation.getItems().add(new ExpressionItem("c" + i, new LiteralExpression(i)));
        return operation;
    }

    private static UpsertCommand upsert(int capabilities, String tableCapabilities, String mode, DataOperation target) {
        Provider provider = new Provider(capabilities);
        provider.setTableCapabilities("orders", tableCapabilities);
        provider.setProperty(ConnectionProperty.BatchOperationMode, mode);
        UpsertCommand command = new UpsertCommand();
        command.setProvider(provider);
        command.setQuery(new QueryDef(Operation.INSERT, target));
        command.setEnforceSupport(true);
        return command;
    }

    @Test
    void upsertChecksPermissionBulkModeAndTarget() throws Exception {
        // With capability bits of 0 the run is refused with the message below; the cases that
        // follow pass 8 and are allowed.
        AdapterException refused = assertThrows(AdapterException.class,
                () -> upsert(0, "", "General", withItems(new CreateOperation(orders()), 1)).run(new AdapterHints()));
        assertEquals("The provider does not allow the \"UPSERT\" operation.", refused.getMessage());

        AdapterHints hints = new AdapterHints();
        // In General mode the run returns 0 and leaves bulk off even though the table lists
        // BULK_UPSERT; the target resolves to public.orders and a single statement is built.
        UpsertCommand general = upsert(8, "SELECT,BULK_UPSERT", "General", withItems(new CreateOperation(orders()), 2));
        assertEquals(0, general.run(hints));
        assertFalse(hints.bulk);
        assertEquals("public.orders", general.target.getSchema() + "." + general.target.getTable());
        assertEquals(1, general.statements.size());

        // Bulk mode turns bulk on only when the table capabilities list BULK_UPSERT, and the match
        // ignores case and the space after the comma. The same hints object is reused, so the next
        // run must turn it back off.
        upsert(8, "SELECT, bulk_upsert", "Bulk", withItems(new CreateOperation(orders()), 1)).run(hints);
        assertTrue(hints.bulk);
        upsert(8, "SELECT", "Bulk", withItems(new CreateOperation(orders()), 1)).run(hints);
        assertFalse(hints.bulk);

        // A create operation with no table gives no target, and running it throws.
        UpsertCommand noTarget = upsert(8, "", "Bulk", new CreateOperation(null));
        assertFalse(noTarget.hasTarget());
        assertThrows(AdapterException.class, () -> noTarget.run(new AdapterHints()));
    }

    @Test
    void operationRequestsIssueIdsAndKeepOptions() throws Exception {
        OperationRequest first = new OperationRequest(name -> "true", null);
        OperationRequest second = new OperationRequest(name -> null, null);
        // The id field is read by reflection: ids are decimal strings, and the second request gets
        // the number right after the first's.
        Field id = OperationRequest.class.getDeclaredField("id");
        id.setAccessible(true);
        assertEquals(Long.parseLong((String) id.get(first)) + 1, Long.parseLong((String) id.get(second)));
        // Passthrough follows the lookup function: true when it answers "true", false when it
        // answers null or when there is no function at all.
        assertTrue(first.isPassthrough());
        assertFalse(second.isPassthrough());
        assertFalse(new OperationRequest(null, null).isPassthrough());
        assertFalse(first.isFinished());

        // Option names are stored lower case: the empty name is dropped, and TIMEOUT replaces the
        // earlier Timeout, leaving only timeout=6.
        first.setOption("Timeout", "5");
        first.setOption("", "x");
        first.setOption("TIMEOUT", "6");
        Field options = OperationRequest.class.getDeclaredField("options");
        options.setAccessible(true);
        Hashtable<String, String> kept = new Hashtable<String, String>();
        kept.put("timeout", "6");
        assertEquals(kept, options.get(first));
    }

    @Test
    void statementGroupsVisitTheirMembersInOrder() throws Exception {
        // An anonymous subclass is enough here; accept is expected to hand each member to the
        // visitor in the order added.
        StatementGroup group = new StatementGroup() { };
        DataOperation a = new ListOperation(orders()), b = new CreateOperation(orders());
        group.add(a);
        group.add(b);
        List<DataOperation> visited = new ArrayList<DataOperation>();
        group.accept(visited::add);
        assertEquals(List.of(a, b), visited);
    }

    /**
     * Records what reaches process and accepts only what hasDataAndSource approves, so the test
     * sees which operations pass the gate.
     */
    static class Gate extends AbstractSdataOp {
        final List<StatementNode> processed = new ArrayList<StatementNode>();

        Gate() {
            super(null, new Session(), new ArrayList<Exception>());
        }

        @Override
        protected void process(StatementNode operation) {
            processed.add(operation);
        }

        @Override
        protected boolean accepts(StatementNode operation) {
            return hasDataAndSource(operation);
        }
    }

    @Test
    void gatedOperationsRunOnlyWhenAccepted() {
        Gate gate = new Gate();
        DataOperation full = withItems(new ListOperation(orders()), 5);
        // Only this one passes: the list without items, the list with an item but no table, and
        // the Scope wrapping full are all rejected.
        gate.execute(full);
        gate.execute(new ListOperation(orders()));
        gate.execute(withItems(new ListOperation(null), 1));
        gate.execute(new Scope(full));
        assertEquals(List.of(full), gate.processed);

        // hasDataOrTransform holds for a create with items and for an update even with no items,
        // but not for a list, an update with no table, or a plain DataOperation with items.
        assertTrue(AbstractSdataOp.hasDataOrTransform(withItems(new CreateOperation(orders()), 1)));
        assertTrue(AbstractSdataOp.hasDataOrTransform(new UpdateOperation(orders())));
        assertFalse(AbstractSdataOp.hasDataOrTransform(new ListOperation(orders())));
        assertFalse(AbstractSdataOp.hasDataOrTransform(new UpdateOperation(null)));
        assertFalse(AbstractSdataOp.hasDataOrTransform(withItems(new DataOperation(orders()), 1)));
    }

    @Test
    void namedCopiesAndNestedScopes() {
        DataOperation source = withItems(new ListOperation(orders()), 5);
        // The copy keeps the source's SELECT type, the same target object and equal items, and
        // adds the name and the preserve flag.
        NamedFlagValue copy = new NamedFlagValue(source, "recent", true);
        assertEquals(Operation.SELECT, copy.getType());
        assertSame(source.getOperationTarget(), copy.getOperationTarget());
        assertEquals(source.getItems(), copy.getItems());
        assertEquals("recent", copy.getName());
        assertTrue(copy.isPreserve());

        NestedScope outer = new NestedScope(new Scope(source), false, NestedScope.ScopeMode.Full);
        outer.getSymbols().add(new ExpressionItem("a", null));
        // Building from outer copies its symbols: inner starts with outer's one symbol, while the
        // symbol added to inner does not show in outer; inner keeps Full mode and the owner, and
        // is not inheritable, like outer.
        NestedScope inner = new NestedScope(outer);
        inner.getSymbols().add(new ExpressionItem("b", null));
        assertEquals(1, outer.getSymbols().size());
        assertEquals(2, inner.getSymbols().size());
        assertFalse(inner.isInheritable());
        assertTrue(inner.isModeFull());
        assertSame(source, inner.getOwner());
        // A scope built from a plain Scope alone is inheritable and has mode None.
        NestedScope top = new NestedScope(new Scope(source));
        assertTrue(top.isInheritable());
        assertTrue(top.isModeNone());
        // The clone keeps both of inner's symbols.
        assertEquals(2, ((NestedScope) inner.clone()).getSymbols().size());
    }
}
