package VallaVio;

/**
 * The settings of a session: the most rows a query returns, unless unlimited.
 */
public class Session {
    /**
     * limit does not apply when unlimited is true; neither field is checked.
     */
    public int limit;
    public boolean unlimited;
}
