package VallaVio;

/**
 * Reads the messages of exceptions.
 */
public class ExceptionUtil {
    public static String getMessage(Throwable t) {
        return SdataRuntimeException.messageOf(t);
    }
}
