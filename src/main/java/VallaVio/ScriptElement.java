package VallaVio;

/**
 * An element of a script, as a script error reports it.
 */
public class ScriptElement {
}
