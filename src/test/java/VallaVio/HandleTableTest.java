/*
 * Checks that HandleTable gives out ids only within the limits its setters set, and how release
 * and clear change which ids are free.
 */
package VallaVio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HandleTableTest {
    @Test
    void allocatesIdsUnderTheLimits() {
        HandleTable table = new HandleTable(() -> true);
        table.setLimit2(2);
        assertEquals(0, table.allocate(true, true).getId());
        assertEquals(4, table.allocate(true, true).getId());
        // With setLimit2(2), only two such allocations succeed, ids 0 and 4; the third returns
        // null.
        assertNull(table.allocate(true, true));
        table.setLimit3(1);
        assertEquals(14, table.allocate(false, true).getId());
        table.setLimit0(1);
        assertEquals(1, table.createEntry(1).getId());
        assertNull(table.createEntry(5));
        assertEquals(4, table.values().size());

        table.release(0);
        assertTrue(table.isFree(0));
        assertNull(table.getEntry(0));
        assertEquals(3, table.values().size());
        // After 0 is released, the next id is 16, not 0.
        assertEquals(16, table.allocate(true, true).getId());

        table.clear();
        assertEquals(0, table.values().size());
        assertTrue(table.isFree(14));
        assertFalse(table.isFree(8));
    }
}
