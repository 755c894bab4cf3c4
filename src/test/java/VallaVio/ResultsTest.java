/*
 * Covers three result helpers. MultipleResultSet chains several MemoryResultSets into one cursor
 * that moves both ways. ColumnSizeMetadata derives a column size from a metadata row. DayFunction
 * returns the day of the month from several date formats.
 */
package VallaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ResultsTest {
    static ColumnDef[] columns(String... names) {
        ColumnDef[] columns = new ColumnDef[names.length];
        // Every column is VARCHAR of size 255, with the same text for both name arguments.
        for (int i = 0; i < names.length; i++) columns[i] = new ColumnDef(names[i], names[i], Types.VARCHAR, 255);
        return columns;
    }

    static MemoryResultSet rows(ColumnDef[] columns, Object[]... rows) {
        return new MemoryResultSet(columns, List.of(rows));
    }

    @Test
    void readsSeveralSetsAsOne() throws Exception {
        MultipleResultSet all = new MultipleResultSet();
        all.addResultSet(rows(columns("n"), new Object[] { 1 }, new Object[] { 2 }));
        all.addResultSet(rows(columns("n")));
        all.addResultSet(rows(columns("n"), new Object[] { 3 }));
        // Before the first next there is no current row, so reading a value fails.
        assertThrows(AdapterException.class, () -> all.getValue(0));
        List<Object> read = new ArrayList<Object>();
        while (all.next()) read.add(all.getValue(0));
        while (all.previous()) read.add(all.getConvertedValue(0, Types.VARCHAR));
        // Reading forward gives 1, 2, 3 and then backward from past the end gives 3, 2, 1. The
        // empty middle set is skipped both ways, and getConvertedValue with VARCHAR turns the
        // integers into strings.
        assertEquals(List.of(1, 2, 3, "3", "2", "1"), read);
        assertEquals(1, all.getColumnCount());
        assertThrows(AdapterException.class, () -> all.addResultSet(null));
        // A MultipleResultSet with no sets has zero columns.
        assertEquals(0, new MultipleResultSet().getColumns().length);
    }

    @Test
    void columnSizeOfMetadataRows() throws Exception {
        ColumnDef[] columns = columns("DataType", "DisplaySize", "NumericPrecision");
        // DataType may be a string or a number. 12 (VARCHAR) takes DisplaySize 255, 3 (DECIMAL)
        // takes NumericPrecision 18, and 4 (INTEGER) gives null although its precision is 10.
        MemoryResultSet metadata = rows(columns, new Object[] { "12", "255", "" }, new Object[] { 3, "20", "18" }, new Object[] { 4, "", "10" });
        ColumnSizeMetadata size = new ColumnSizeMetadata();
        List<Object> sizes = new ArrayList<Object>();
        while (metadata.next()) sizes.add(size.getColumnSize(new MetadataContext(null), metadata));
        assertEquals(java.util.Arrays.asList(255, 18, null), sizes);
        NumericMetadata own = size.getMetadata(new MetadataContext("COLUMN_SIZE"));
        // Its own metadata is INTEGER with precision 10, scale 0 and display size 11, and the same
        // instance is returned for any context.
        assertEquals(List.of(Types.INTEGER, 10, 0, 11), List.of(own.getSqlType(), own.getPrecision(), own.getScale(), own.getDisplaySize()));
        assertSame(own, size.getMetadata(new MetadataContext("other")));
        MemoryResultSet bad = rows(columns, new Object[] { "x", "1", "1" });
        bad.next();
        // A DataType that is not a number is refused, even with a null context.
        assertThrows(AdapterException.class, () -> size.getColumnSize(null, bad));
    }

    @Test
    void dayOfTheMonth() throws Exception {
        DayFunction day = new DayFunction();
        // A plain date, a space-separated date-time and an ISO instant all work, and the day has
        // no leading zero.
        assertEquals("15", day.evaluate(new String[] { "2024-03-15" }));
        assertEquals("29", day.evaluate(new String[] { "2024-02-29 23:59:00" }));
        assertEquals("7", day.evaluate(new String[] { "2024-03-07T10:00:00Z" }));
        assertNull(day.evaluate(new String[] { null }));
        assertEquals("You must set one parameter.", assertThrows(AdapterException.class, () -> day.evaluate(new String[0])).getMessage());
        assertEquals("Invalid date [2024-02-30].", assertThrows(AdapterException.class, () -> day.evaluate(new String[] { "2024-02-30" })).getMessage());
        // With an explicit dd.MM.yyyy pattern, "03" becomes "3".
        assertEquals("3", new DateFunctionHelper().compute("03.04.2024", new String[] { "dd.MM.yyyy" }));
    }
}
