package VallaVio;

/**
 * Makes the errors of statements.
 */
public class StatementErrors {
    public static AdapterException create(String statement, String pattern, Object[] args) {
        // args fill the pattern's placeholders, as "<NULL>" fills {0} in StatementCommand.
        return ErrorFactory.createFormatted(statement, pattern, args);
    }
}
