package VallaVio;

/**
 * A named setting and its value; an empty value asks for the current one.
 */
public class ConfigItem {
    private String name;
    private String value;

    public ConfigItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** Whether the setting has that name, ignoring case. */
    public boolean matches(String name) {
        // The item's own name must be non-null.
        return this.name.equalsIgnoreCase(name);
    }

    public boolean isEmpty() {
        // An empty value asks for the current setting, so getValue is then not an answer.
        return StringUtil.isEmpty(value);
    }

    public String getValue() {
        return value;
    }
}
