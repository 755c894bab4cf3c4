package VallaVio;

/**
 * A DataBuffer whose appends go at the end, leaving the cursor where it is, with big-endian reads.
 */
class BaseBuffer extends DataBuffer {
    public BaseBuffer() {
    }

    public BaseBuffer(byte[] data) {
        super(data);
    }

    public void append(byte b) {
        appendBytes(new byte[] { b });
    }

    public void appendByte(int b) {
        append((byte) b);
    }

    public void appendBytes(byte[] b) {
        // The cursor is parked at the end for the write and restored, so reads resume where they
        // were.
        int cursor = readIndex;
        readIndex = writeIndex;
        write(b);
        readIndex = cursor;
    }

    /**
     * Reads the next three bytes as an unsigned big-endian value.
     */
    public int readInt() {
        // Three bytes, not four: 01 02 03 gives 66051.
        return (int) readLong(3);
    }

    /**
     * Reads the next n bytes as an unsigned big-endian value.
     */
    public long readLong(int n) {
        long value = 0;
        for (int i = 0; i < n; i++) {
            // The mask stops a negative byte from sign-extending; with n above 8 the high bytes
            // shift out.
            value = (value << 8) | (readByte() & 255);
        }
        return value;
    }

    public void reset() {
        clear();
    }
}
