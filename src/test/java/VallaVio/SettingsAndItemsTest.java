/*
 * Tests how GoogleAuthAdapter sets and reads settings and passes warnings on, and how RankedItem
 * orders items, takes a value at most once and deducts a quantity from a copy of its item.
 * Warnings is a bare adapter base whose only real work is to record each warning as code:text, so
 * the forwarding can be checked.
 */
package VallaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SettingsAndItemsTest {
    static class Warnings extends AdapterBase<Row, Column, Cell> {
        final List<String> seen = new ArrayList<String>();

        Warnings() {
            super(null, null, 0);
        }

        @Override protected Row createRow() { return new Row(); }
        @Override protected Column createColumn() { return new Column(); }
        @Override protected Cell createCell() { return new Cell(); }
        @Override protected java.util.Vector getCacheA() { return null; }
        @Override protected java.util.Vector getCacheB() { return null; }
        @Override protected java.util.Vector getCacheC() { return null; }

        @Override
        public void onWarning(String code, String text) {
            seen.add(code + ":" + text);
        }
    }

    @Test
    void googleSettingsAreSetAndRead() {
        Warnings listener = new Warnings();
        GoogleAuthAdapter adapter = new GoogleAuthAdapter(listener, null);
        // A non-empty value sets the setting and resolves to an empty string, while an empty or
        // null value reads the stored one back; the lower-case googleprojectid finding proj-1
        // shows names match without regard to case.
        assertEquals("", adapter.resolveValue(new ConfigItem("GoogleProjectId", "proj-1")));
        assertEquals("proj-1", adapter.resolveValue(new ConfigItem("googleprojectid", "")));
        assertEquals("", adapter.resolveValue(new ConfigItem("OAuthAuthorization", "Bearer t")));
        assertEquals("Bearer t", adapter.resolveValue(new ConfigItem("OAuthAuthorization", null)));
        // An unknown name with an empty value reads as empty rather than failing.
        assertEquals("", adapter.resolveValue(new ConfigItem("Other", "")));
        adapter.onWarning("W1", "slow");
        assertEquals(List.of("W1:slow"), listener.seen);
        // With a plain string as the listener the warning has nowhere to go; the test expects only
        // that no exception is thrown.
        new GoogleAuthAdapter("no listener", null).onWarning("W2", "dropped");
    }

    private static RankedItem item(String name, Object key, int index, boolean active) {
        return new RankedItem(new Item(new ColumnDef(name, name, Types.VARCHAR, 0), key, index, 10, active),
                new RankedItem.ItemComparator(null));
    }

    @Test
    void rankedItemsSortTakeAValueOnceAndDeductOnce() throws Exception {
        List<RankedItem> items = new ArrayList<RankedItem>(List.of(item("apple", "b", 0, false), item("pear", "a", 0, false),
                item("apple", "a", 0, false)));
        // Keys order first and names break ties: both a keys come before b, and apple sorts before
        // pear, giving apple a, pear a, apple b.
        items.sort((x, y) -> x.compareWith(y));
        assertEquals(List.of("apple a", "pear a", "apple b"), items.stream().map(i -> i.getDisplayName() + " " + i.getItem().getKey()).toList());
        RankedItem first = item("x", "z", 2, true), second = item("y", "a", 1, true);
        assertTrue(first.compareWith(second) > 0);

        ColumnDef column = new ColumnDef("c", "c", Types.INTEGER, 0);
        column.setIndex(4);
        RankedItem ranked = item("apple", "a", 0, false);
        // The first load finds a column and takes its index 4; the second load, with no column,
        // still reports true because a value is already held.
        assertTrue(ranked.loadValue(i -> column));
        assertTrue(ranked.loadValue(i -> null));
        // Assigning 7 after a load leaves the loaded 4 in place.
        ranked.assignValue(7, null);
        assertEquals(4, ranked.getValue());
        RankedItem fresh = item("pear", "b", 0, false);
        assertFalse(fresh.loadValue(i -> null));
        // Integer.MIN_VALUE is not kept as a value, so the later 5 still lands and is also written
        // to the item's index.
        fresh.assignValue(Integer.MIN_VALUE, null);
        fresh.assignValue(5, null);
        assertEquals(5, fresh.getValue());
        assertEquals(5, fresh.getItem().getIndex());

        // Deductions go to a copy: the item held before them keeps quantity 10, and the repeated
        // deduction of 3 is ignored, so the copy ends at 10 - 3 = 7.
        Item original = ranked.getItem();
        ranked.applyDeduction(3);
        ranked.applyDeduction(3);
        assertEquals(7, ranked.getItem().getQuantity());
        assertEquals(10, original.getQuantity());
    }
}
