package VallaVio;

import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;

/**
 * Reads dates for the date functions.
 */
public class DateFunctionHelper {
    /**
     * The day of the month of a date, as text: the given java.time formats are tried first, then
     * yyyy-MM-dd, yyyy-MM-dd HH:mm:ss (with a space or T) and ISO dates with an offset. Null gives
     * null.
     */
    public String compute(String value, String[] formats) throws AdapterException {
        if (value == null) return null;
        for (String format : formats) {
            try {
                // A format that fails to parse, or that yields no day, throws a RuntimeException
                // and the next format is tried. The first match wins, so order matters.
                return String.valueOf(DateTimeFormatter.ofPattern(format).parse(value).get(ChronoField.DAY_OF_MONTH));
            } catch (RuntimeException e) {
                // the next format is tried
            }
        }
        // When every format fails, the ISO forms are read as UTC; d gives the day without a
        // leading zero, e.g. 7.
        return DateTime.parseIso(value, true).format("d");
    }
}
