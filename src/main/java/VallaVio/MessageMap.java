package VallaVio;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named values in insertion order, such as parameters and rows; names ignore case. Names of the
 * form "Name#n" make a numbered family "Name", and setting "Name#" appends a new entry to it.
 */
public class MessageMap {
    /**
     * Keys are lower-cased names; each entry keeps the name as first set, so keys() shows that
     * spelling.
     */
    private LinkedHashMap<String, Map.Entry<String, String>> values = new LinkedHashMap<String, Map.Entry<String, String>>();

    /** The value, or null. */
    public String get(String name) {
        Map.Entry<String, String> entry = values.get(name.toLowerCase());
        return entry == null ? null : entry.getValue();
    }

    public void set(String name, String value) {
        // A name ending in # gets the first free number: with Row#1 and Row#2 set, Row# stores
        // Row#3.
        if (name.endsWith("#")) {
            int n = 1;
            while (values.containsKey((name + n).toLowerCase())) n++;
            name = name + n;
        }
        Map.Entry<String, String> entry = values.get(name.toLowerCase());
        // Setting a known name in another case replaces the value but keeps the first spelling.
        if (entry != null) entry.setValue(value);
        else values.put(name.toLowerCase(), new AbstractMap.SimpleEntry<String, String>(name, value));
    }

    public void put(String name, String value) {
        set(name, value);
    }

    public void putAll(MessageMap other) {
        // Names already present are overwritten; new names are appended in the other map's order.
        for (Map.Entry<String, String> entry : other.values.values()) {
            set(entry.getKey(), entry.getValue());
        }
    }

    /** The names, as first set. */
    public List<String> keys() {
        List<String> keys = new ArrayList<String>();
        for (Map.Entry<String, String> entry : values.values()) keys.add(entry.getKey());
        return keys;
    }

    private List<String> family(String name) {
        // Any name starting with Name# belongs to the family, in insertion order rather than
        // number order.
        String prefix = (name + "#").toLowerCase();
        List<String> members = new ArrayList<String>();
        for (Map.Entry<String, String> entry : values.values()) {
            if (entry.getKey().toLowerCase().startsWith(prefix)) members.add(entry.getValue());
        }
        return members;
    }

    /** How many entries the family holds. */
    public int getCount(String name) {
        return family(name).size();
    }

    /** The i-th entry of the family, in insertion order. */
    public String getValueAt(String name, int i) {
        // The family is rebuilt on each call; an index outside 0 to count-1 throws
        // IndexOutOfBoundsException.
        return family(name).get(i);
    }
}
