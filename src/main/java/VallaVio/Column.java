package VallaVio;

/**
 * A column of a settings adapter's result.
 */
public class Column {
}
