package VallaVio;

import java.util.ArrayList;

/**
 * The items of a statement, in order.
 */
public class PropertyList<T> extends ArrayList<T> {
}
