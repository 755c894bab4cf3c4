package VallaVio;

/**
 * Finds the SQL functions that can be computed before a query runs.
 */
public class FunctionResolver {
    /** The functions are the same for every provider. */
    public FunctionResolver(Provider provider) {
    }

    /** The function of that name, or null: DAY. */
    public SqlFunction resolve(String name) {
        // Case is ignored, so "day" resolves too, and each call returns a new DayFunction.
        return StringUtil.equalsIgnoreCase(name, "DAY") ? new DayFunction() : null;
    }
}
