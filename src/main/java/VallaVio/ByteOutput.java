package VallaVio;

import java.io.ByteArrayOutputStream;

/**
 * Accumulates bytes; its arrays hold exactly the bytes written since the last reset.
 */
class ByteOutput {
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void reset() {
        bytes.reset();
    }

    /**
     * Copies data from index "from" up to, not including, index "to".
     */
    public void write(byte[] data, int from, int to) {
        // The end index is exclusive, so write(d, 2, 5) copies three bytes.
        bytes.write(data, from, to - from);
    }

    public int size() {
        return bytes.size();
    }

    public byte[] getBuffer() {
        // A fresh copy on each call, never the internal buffer.
        return toByteArray();
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
