package VallaVio;

/**
 * Makes messages and errors from patterns, replacing "{n}" by the n-th argument.
 */
public class MessageUtil {
    /**
     * create returns the error without throwing it; callers throw it themselves.
     */
    public static AdapterException create(String source, String pattern, Object[] args) {
        return ErrorFactory.createFormatted(source, pattern, args);
    }

    public static String format(String pattern, Object... args) {
        return ErrorFactory.format(pattern, args);
    }
}
