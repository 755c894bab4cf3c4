package VallaVio;

/**
 * Names of the connection properties.
 */
public class ConnectionProperty {
    /** "General" writes row by row; any other mode allows bulk writes. */
    public static final String BatchOperationMode = "BatchOperationMode";
}
