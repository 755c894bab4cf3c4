package VallaVio;

/**
 * Makes the errors of SQL functions.
 */
public class FunctionErrors {
    public static AdapterException create(String function, String pattern, Object[] args) {
        // args fill the placeholders of pattern, such as {0}.
        return ErrorFactory.createFormatted(function, pattern, args);
    }
}
