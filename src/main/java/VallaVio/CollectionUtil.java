/*
 * Static helpers over raw Hashtables: put and get forward to the table, and asList copies an
 * array.
 */
package VallaVio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Table helpers; keys() walks a snapshot, so the table may change meanwhile.
 */
class CollectionUtil {
    static Object put(Hashtable t, Object key, Object value) {
        return t.put(key, value);
    }

    static Object get(Hashtable t, Object key) {
        return t.get(key);
    }

    /**
     * The result is a growable ArrayList copy, not the fixed-size view that Arrays.asList returns,
     * so callers may add or remove items.
     */
    static List<String> asList(String[] items) {
        return new ArrayList<String>(Arrays.asList(items));
    }

    static Enumerator keys(Hashtable t) {
        // The keys are copied first, so puts or removes on the table during the walk neither break
        // it nor show up in it.
        Iterator keys = new ArrayList(t.keySet()).iterator();
        return new Enumerator() {
            public boolean hasNext() {
                return keys.hasNext();
            }

            public Object next() {
                return keys.next();
            }
        };
    }
}
