package VallaVio;

/**
 * Makes the adapter's errors; "{n}" in a pattern is replaced by the n-th argument, literally.
 */
public class ErrorFactory {
    public static AdapterException create(String code, String message) {
        return new AdapterException(code, message);
    }

    public static AdapterException createFormatted(String code, String pattern, Object[] args) {
        return new AdapterException(code, format(pattern, args));
    }

    static String format(String pattern, Object[] args) {
        String text = pattern;
        for (int i = 0; args != null && i < args.length; i++) {
            // Plain text replacement with no quoting or format specifiers. A {n} without an
            // argument stays as written, and a null argument becomes null.
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }
}
