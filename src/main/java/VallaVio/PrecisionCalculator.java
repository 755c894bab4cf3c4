package VallaVio;

import java.sql.Types;

/**
 * The precision, scale and display size of a column type, as JDBC reports them.
 */
public class PrecisionCalculator {
    /**
     * Returns {precision, scale, displaySize}. Size, precision and scale, where given, take the
     * place of the type's own; a signed number's display size holds its sign. The figures depend
     * on the type alone, whatever the source.
     */
    public static int[] calculate(Object source, int sqlType, Integer size, Integer precision, Integer scale, boolean unsigned) {
        // A missing scale counts as 0; scale is used only for the numeric types below.
        int digits, places = scale == null ? 0 : scale;
        switch (sqlType) {
            case Types.TINYINT: digits = 3; break;
            case Types.SMALLINT: digits = 5; break;
            case Types.INTEGER: digits = 10; break;
            case Types.BIGINT: digits = 19; break;
            case Types.REAL: digits = 7; break;
            case Types.FLOAT:
            case Types.DOUBLE: digits = 15; break;
            case Types.DECIMAL:
            case Types.NUMERIC: digits = 38; break;
            default:
                // Non-numeric types use size, then precision, then 2000, as both precision and
                // display size, with scale 0.
                int length = size != null ? size : precision != null ? precision : 2000;
                return new int[] { length, 0, length };
        }
        if (precision != null) digits = precision;
        // A signed INTEGER with scale 0 gives 10 + 1 for the sign = 11; a signed DECIMAL with
        // precision 10 and scale 2 gives 10 + 1 + 1 = 12.
        int display = digits + (unsigned ? 0 : 1) + (places > 0 ? 1 : 0);
        return new int[] { digits, places, display };
    }
}
