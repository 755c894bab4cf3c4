package VallaVio;

import java.util.Arrays;

/**
 * A growable byte array with one cursor shared by reads and writes: both act at the cursor and
 * move it, and a write past the end grows the buffer.
 */
class DataBuffer {
    /**
     * The capacity may exceed writeIndex; bytes past writeIndex are not data.
     */
    private byte[] data;
    /** The cursor. */
    int readIndex = 0;
    /** The end of the data, which is its size. */
    int writeIndex = 0;

    public DataBuffer() {
        this.data = new byte[64];
    }

    public DataBuffer(byte[] data) {
        this.data = data.clone();
        this.writeIndex = data.length;
    }

    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) {
        // Growth at least doubles the capacity, e.g. capacity 64 with the cursor at 60 and a
        // 10-byte write grows to 128.
        if (readIndex + len > data.length) {
            data = Arrays.copyOf(data, Math.max(2 * data.length, readIndex + len));
        }
        System.arraycopy(b, off, data, readIndex, len);
        readIndex += len;
        // A write inside the existing data overwrites it; the end moves only when the cursor
        // passes it.
        if (readIndex > writeIndex) writeIndex = readIndex;
    }

    public void writeByte(byte b) {
        write(new byte[] { b });
    }

    public byte getByte(int index) {
        if (index < 0 || index >= writeIndex) {
            throw new AsnException(-1, "Read past the end of the buffer at " + index);
        }
        return data[index];
    }

    public void setByte(int index, byte b) {
        // Bounds check only, so setByte can never extend the data.
        getByte(index);
        data[index] = b;
    }

    public int position() {
        return readIndex;
    }

    public int remaining() {
        return writeIndex - readIndex;
    }

    public byte readByte() {
        return getByte(readIndex++);
    }

    public byte[] readBytes(int n) {
        if (n > remaining()) {
            throw new AsnException(-1, "Read of " + n + " bytes past the end of the buffer");
        }
        readIndex += n;
        // Returns a copy, so the caller cannot change the buffer's bytes.
        return Arrays.copyOfRange(data, readIndex - n, readIndex);
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, writeIndex);
    }

    public void clear() {
        // The capacity is kept; old bytes stay in the array but lie past the end.
        readIndex = 0;
        writeIndex = 0;
    }

    /**
     * Deletes the bytes from "from" up to "to" and moves the rest down; the cursor moves with them.
     */
    public void removeRange(int from, int to) {
        // E.g. with 10 bytes, removing 2 to 5 leaves 7; a cursor at 6 moves to 3, and one at 4
        // moves to 2.
        System.arraycopy(data, to, data, from, writeIndex - to);
        writeIndex -= to - from;
        if (readIndex >= to) readIndex -= to - from;
        else if (readIndex > from) readIndex = from;
    }

    public void rewind() {
        readIndex = 0;
    }
}
