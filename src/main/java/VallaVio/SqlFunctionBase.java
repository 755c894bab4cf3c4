package VallaVio;

/**
 * Base of the SQL functions.
 */
public abstract class SqlFunctionBase implements SqlFunction {
}
