package VallaVio;

/**
 * Receives trace messages with their level and category.
 */
interface LogWriter {
    /**
     * The level and category are passed as given; the implementation chooses what to record.
     */
    void log(int level, String message, String category);
}
