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
    private String defaultCatalog;
    private String defaultSchema;
    private String storeUrl;
    /**
     * Each provider creates its own session and registry.
     */
    private Session session = new Session();
    private Registry registry = new Registry();

    public Provider(int capabilities) {
        this.capabilities = capabilities;
    }

    public boolean supports(int capability) {
        // Every bit asked for must be set: with capabilities 8, supports(8) is true but supports(8
        // | 128) is false.
        return (capabilities & capability) == capability;
    }

    public void setTableCapabilities(String table, String capabilities) {
        // Table names are folded to lower case, so lookups ignore case.
        tableCapabilities.put(table.toLowerCase(), capabilities);
    }

    /** The table's capabilities, or "" for a table with none. */
    public String getTableCapabilities(String table) {
        // A null table name is treated like an unknown table.
        return table == null ? "" : tableCapabilities.getOrDefault(table.toLowerCase(), "");
    }

    public void setProperty(String name, String value) {
        // Properties follow MessageMap rules: names ignore case, and a name ending in # is
        // numbered.
        properties.set(name, value);
    }

    @Override
    public String getProperty(String name) {
        return properties.get(name);
    }

    public String getDefaultCatalog() {
        return defaultCatalog;
    }

    public void setDefaultCatalog(String defaultCatalog) {
        this.defaultCatalog = defaultCatalog;
    }

    public String getDefaultSchema() {
        return defaultSchema;
    }

    public void setDefaultSchema(String defaultSchema) {
        this.defaultSchema = defaultSchema;
    }

    public Session getSession() {
        return session;
    }

    public Registry getRegistry() {
        return registry;
    }

    /** The JDBC URL of the provider's store; none gives H2 in memory. */
    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    /**
     * A store on the provider's URL; without one, H2 in memory: private to the store when
     * temporary, else shared by name for the life of the process. Names are folded to lower case,
     * as the statements write them.
     */
    public DataStore createStore(boolean temporary) throws Exception {
        // A URL that is set always wins, and temporary then has no effect.
        if (storeUrl != null) return new JdbcDataStore(storeUrl);
        return new JdbcDataStore("jdbc:h2:mem:" + (temporary ? "" : "vallavio;DB_CLOSE_DELAY=-1") + ";DATABASE_TO_LOWER=TRUE");
    }
}
