package VallaVio;

/**
 * The process-wide FIPS compliance switch; algorithms that FIPS does not allow are refused while it
 * is on.
 */
public class FipsConfig {
    public static volatile boolean enabled = false;
}
