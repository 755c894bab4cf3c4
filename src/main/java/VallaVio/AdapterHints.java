package VallaVio;

/**
 * How a command is to be executed.
 */
public class AdapterHints {
    /** Whether rows are written in bulk. */
    public boolean bulk;
}
