package VallaVio;

import java.util.Arrays;

/**
 * The output of a compressor: a bit writer that fills bytes least significant bit first, and the
 * bytes waiting to be read.
 */
class OutputState {
    private byte[] bytes = new byte[1024];
    private int start = 0, end = 0;
    private int bits = 0, bitCount = 0;
    private boolean closed = false;

    /**
     * Writes the low count bits of value, least significant first.
     */
    void writeBits(int value, int count) {
        // The mask drops bits of value above count; with fewer than 8 bits waiting, counts up to
        // 24 keep every bit in the int.
        bits |= (value & ((1 << count) - 1)) << bitCount;
        bitCount += count;
        while (bitCount >= 8) {
            // The buffer doubles when full, so writes never run out of room.
            if (end == bytes.length) bytes = Arrays.copyOf(bytes, 2 * bytes.length);
            // Writing 5 in 3 bits and then 1 in 5 bits gives the byte 0x0D.
            bytes[end++] = (byte) bits;
            bits >>>= 8;
            bitCount -= 8;
        }
    }

    /**
     * Pads the last partial byte with zero bits.
     */
    void align() {
        // With 3 bits waiting, 5 zero bits complete the byte.
        if (bitCount > 0) writeBits(0, 8 - bitCount);
    }

    /**
     * True while not closed and no output byte is waiting.
     */
    boolean isOpen() {
        return !closed && waiting() == 0;
    }

    int waiting() {
        return end - start;
    }

    /**
     * Pads the last byte and closes; the waiting bytes can still be drained.
     */
    void clear() {
        align();
        closed = true;
    }

    /**
     * Copies up to len waiting bytes; -1 once closed with nothing waiting.
     */
    int drain(byte[] b, int off, int len) {
        if (waiting() == 0) return closed ? -1 : 0;
        int n = Math.min(len, waiting());
        System.arraycopy(bytes, start, b, off, n);
        start += n;
        // Once everything is drained, both indexes reset and the buffer is reused from its start.
        if (start == end) start = end = 0;
        return n;
    }
}
