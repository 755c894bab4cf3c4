/*
 * Both methods return the text that SdataRuntimeException.messageOf gives for the throwable.
 */
package VallaVio;

/**
 * Reads the messages of exceptions.
 */
public class ExceptionUtil {
    public static String getMessage(Throwable t) {
        return SdataRuntimeException.messageOf(t);
    }

    public static String describe(Throwable t) {
        return getMessage(t);
    }
}
