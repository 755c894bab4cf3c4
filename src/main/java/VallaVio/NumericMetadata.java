package VallaVio;

/**
 * The numeric description of a column: its java.sql.Types type, precision, scale and display size.
 */
public class NumericMetadata {
    private int sqlType;
    private int precision;
    private int scale;
    private int displaySize;

    /**
     * Fields are set once here and have no setters, so an instance never changes.
     */
    public NumericMetadata(int sqlType, int precision, int scale, int displaySize) {
        this.sqlType = sqlType;
        this.precision = precision;
        this.scale = scale;
        this.displaySize = displaySize;
    }

    public int getSqlType() {
        return sqlType;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public int getDisplaySize() {
        return displaySize;
    }
}
