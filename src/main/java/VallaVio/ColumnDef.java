package VallaVio;

import java.util.Hashtable;

/**
 * A column: its name, label, java.sql.Types type and size, and the attributes its table script
 * gives it, kept as written (key, readonly, other:xPath, ...).
 */
public class ColumnDef {
    private String name;
    private String label;
    private int sqlType;
    private int size;
    /**
     * -1 until setIndex places the column.
     */
    private int index = -1;
    /**
     * Hashtable rejects null keys and values, so setAttribute needs both non-null.
     */
    private Hashtable<String, String> attributes = new Hashtable<String, String>();

    public ColumnDef(String name, String label, int sqlType, int size) {
        this.name = name;
        this.label = label;
        this.sqlType = sqlType;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    /** The column's 0-based position in its table. */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getDataType() {
        return sqlType;
    }

    public int getSqlType() {
        return getDataType();
    }

    /** The attribute's value, or null. */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public boolean isKey() {
        // False is the default when the attribute gives no answer.
        return StringUtil.toBoolean(getAttribute("key"), false);
    }

    /** The key flag, as written. */
    public Object getFlags() {
        // The raw string, not the parsed flag that isKey returns.
        return getAttribute("key");
    }

    /** The read-only flag, as written. */
    public Object getReadOnly() {
        return getAttribute("readonly");
    }
}
