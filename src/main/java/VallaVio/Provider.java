package VallaVio;

import java.util.Hashtable;

/**
 * What a data provider allows and how it is set: its capabilities (8 UPSERT, 128 CACHE QUERY), the
 * capabilities of each table (a comma list such as "SELECT,BULK_UPSERT") and its properties.
 */
public class Provider implements ColumnSource {
    private int capabilities;
    private Hashtable<String, String> tableCapabilities = new Hashtable<String, String>();
    private MessageMap properties = new MessageMap();

    public Provider(int capabilities) {
        this.capabilities = capabilities;
    }

    public boolean supports(int capability) {
        return (capabilities & capability) == capability;
    }

    public void setTableCapabilities(String table, String capabilities) {
        tableCapabilities.put(table.toLowerCase(), capabilities);
    }

    /** The table's capabilities, or "" for a table with none. */
    public String getTableCapabilities(String table) {
        return table == null ? "" : tableCapabilities.getOrDefault(table.toLowerCase(), "");
    }

    public void setProperty(String name, String value) {
        properties.set(name, value);
    }

    @Override
    public String getProperty(String name) {
        return properties.get(name);
    }
}
