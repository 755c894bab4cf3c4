package VallaVio;

/**
 * Builds a description text line by line.
 */
class TextBuilder {
    private StringBuilder text = new StringBuilder();

    void append(String s) {
        text.append(s);
    }

    void appendInt(int i) {
        text.append(i);
    }

    /**
     * Only the length drops to zero, so the buffer's capacity is kept for reuse.
     */
    void clear() {
        text.setLength(0);
    }

    String build() {
        return text.toString();
    }
}
