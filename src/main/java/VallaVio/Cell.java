package VallaVio;

/**
 * A cell of a settings adapter's result.
 */
public class Cell {
}
