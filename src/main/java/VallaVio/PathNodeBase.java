package VallaVio;

/**
 * Base of the nodes of a path tree; nodes can be cloned.
 */
public abstract class PathNodeBase implements Cloneable {
}
