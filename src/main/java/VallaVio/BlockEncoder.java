package VallaVio;

/**
 * Collects the literals and matches of one DEFLATE block and writes it with the fixed Huffman
 * codes (RFC 1951 3.2.6).
 */
class BlockEncoder {
    /**
     * Symbols per block; once add reports full, the block must be flushed and reset before the
     * next add.
     */
    private static final int CAPACITY = 16384;
    /**
     * Length codes 257 to 285: 20 is index 12, base 19, so symbol 269 with 2 extra bits holding 1.
     */
    private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43,
            51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
    private static final int[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4,
            4, 4, 5, 5, 5, 5, 0 };
    /**
     * Distance codes 0 to 29: distance 100 is code 13, base 97, with 5 extra bits holding 3.
     */
    private static final int[] DISTANCE_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257,
            385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
    private static final int[] DISTANCE_EXTRA = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9,
            9, 10, 10, 11, 11, 12, 12, 13, 13 };

    /** A literal's value or a match's length, and the match distance (0 for a literal). */
    private int[] values = new int[CAPACITY];
    private int[] distances = new int[CAPACITY];
    private int count = 0;

    public void reset() {
        count = 0;
    }

    /**
     * Adds a literal octet; true when the block is full.
     */
    public boolean writeLiteral(int b) {
        return add(b, 0);
    }

    /**
     * Adds a match of 3 to 258 bytes, 1 to 32768 back; true when the block is full.
     */
    public boolean writeMatch(int length, int distance) {
        return add(length, distance);
    }

    private boolean add(int value, int distance) {
        values[count] = value;
        distances[count++] = distance;
        return count >= CAPACITY;
    }

    /**
     * Writes the block; a block that is not the last is followed by an empty stored block, so
     * that all written so far can be decoded.
     */
    public void flushBlock(OutputState out, boolean last) {
        // BFINAL, then BTYPE 01 for the fixed codes; header bits go least significant first.
        out.writeBits(last ? 1 : 0, 1);
        out.writeBits(1, 2);
        for (int i = 0; i < count; i++) {
            if (distances[i] == 0) {
                writeCode(out, values[i]);
                continue;
            }
            int l = indexOf(LENGTH_BASE, values[i]);
            writeCode(out, 257 + l);
            // Extra bits are plain integers sent least significant first, so they are not
            // reversed.
            out.writeBits(values[i] - LENGTH_BASE[l], LENGTH_EXTRA[l]);
            int d = indexOf(DISTANCE_BASE, distances[i]);
            // Fixed distance codes are 5 bits sent most significant first, hence reversed.
            out.writeBits(reverse(d, 5), 5);
            out.writeBits(distances[i] - DISTANCE_BASE[d], DISTANCE_EXTRA[d]);
        }
        // End of block.
        writeCode(out, 256);
        if (!last) {
            // An empty stored block: header 000, alignment to a byte, then LEN 0 and NLEN 0xFFFF.
            out.writeBits(0, 3);
            out.align();
            out.writeBits(0, 16);
            out.writeBits(0xFFFF, 16);
        }
    }

    private static int indexOf(int[] bases, int value) {
        // Scans down to the largest base not above the value; values must be at least the first
        // base.
        int i = bases.length - 1;
        while (bases[i] > value) i--;
        return i;
    }

    /**
     * Writes a literal/length symbol's fixed code, whose bits go out most significant first.
     */
    private static void writeCode(OutputState out, int symbol) {
        // Fixed codes: 0-143 are 8 bits from 0x30, 144-255 9 bits from 0x190, 256-279 7 bits from
        // 0, 280-287 8 bits from 0xC0.
        if (symbol < 144) out.writeBits(reverse(0x30 + symbol, 8), 8);
        else if (symbol < 256) out.writeBits(reverse(0x190 + symbol - 144, 9), 9);
        else if (symbol < 280) out.writeBits(reverse(symbol - 256, 7), 7);
        else out.writeBits(reverse(0xC0 + symbol - 280, 8), 8);
    }

    private static int reverse(int code, int length) {
        // Reverses the low length bits: 110 over 3 bits gives 011.
        return Integer.reverse(code) >>> (32 - length);
    }
}
