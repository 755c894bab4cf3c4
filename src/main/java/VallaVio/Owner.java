package VallaVio;

/**
 * The endpoint that owns a handle table: the initiator of the connection or the other side.
 */
interface Owner {
    /**
     * False means the other side of the connection owns the table.
     */
    boolean isInitiator();
}
