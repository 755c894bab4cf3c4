package VallaVio;

/**
 * The settings of a connection to the Sage 50 UK SData server: URL (the dataset's base URL), User,
 * Password, AuthScheme (Basic or None), Timeout (seconds), PageSize and the like.
 */
public class Connection implements ColumnSource {
    private MessageMap properties = new MessageMap();

    public void setProperty(String name, String value) {
        // getProperty reads back from the same map.
        properties.set(name, value);
    }

    @Override
    public String getProperty(String name) {
        return properties.get(name);
    }

    /**
     * The live map, not a copy.
     */
    MessageMap getProperties() {
        return properties;
    }
}
