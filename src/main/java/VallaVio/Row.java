package VallaVio;

/**
 * A row of a settings adapter's result.
 */
public class Row {
}
