package VallaVio;

/**
 * A live handle id and the endpoint that owns it.
 */
class HandleEntry {
    private Owner owner;
    private long id;

    /**
     * Both values are kept as given; only the id can be read back.
     */
    HandleEntry(Owner owner, long id) {
        this.owner = owner;
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
