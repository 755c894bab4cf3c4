package VallaVio;

/**
 * A header name and value, as the QPACK tables hold them.
 */
class HeaderField {
    private String name;
    private String value;

    /**
     * The tables compare names and values with equals, so neither may be null.
     */
    HeaderField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
