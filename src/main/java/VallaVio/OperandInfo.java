package VallaVio;

/**
 * One side of a comparison that ODataFilterBuilder translates: a column, or a literal's type and
 * text.
 */
class OperandInfo {
    ColumnDef column;
    ConnectionSettings.DataType type;
    String value;

    /** The value, or "null". */
    String asText() {
        // A null value is written as the text null, not left empty.
        return value == null ? "null" : value;
    }
}
