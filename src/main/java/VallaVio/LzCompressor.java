/*
 * Compresses input with an LZ77-style scheme. Bytes are copied into a 65535-byte sliding window,
 * and each 3-byte sequence is hashed into chains of earlier positions. The longest earlier match
 * within 32768 bytes becomes a length/distance symbol for a BlockEncoder; where there is none, the
 * byte goes out as a literal. read drives the work: it refills the window from the inherited input
 * range, runs lazy matching until a block fills or lookahead runs short, then flushes the block
 * into output and drains it to the caller. Finishing (flushMode 1 or 3) consumes the tail with
 * greedy matching, and each window slide rebases every stored position by the shift.
 */
package VallaVio;

class LzCompressor extends CompressorStream {
    /**
     * Chain budgets for levels 1 to 6, filled in the constructor; setLevel copies one of them into
     * chainLimit.
     */
    private int[] maxChainLengths = new int[6];
    BlockEncoder symbolSink;
    /**
     * Most chain candidates a search visits; the default 80 equals the level 4 budget.
     */
    int chainLimit = 80;
    /**
     * Longest match findLongestMatch will report: 258 during lazy matching, and fewer near the
     * window end in greedy mode.
     */
    int matchLimit;
    public static int hashTableSize = 16384;
    /**
     * Head of each hash chain, indexed by hashOf; -1 (65535 unsigned) means empty. Positions fit a
     * short because the window is 65535 bytes, so 65535 itself is never a position.
     */
    short[] hashHead;
    /**
     * For each window position, the previous position with the same hash, so each chain runs from
     * newest to oldest.
     */
    short[] hashPrev;
    /**
     * Best match so far; findLongestMatch only replaces it with a strictly longer one, so callers
     * zero it before a fresh search.
     */
    int matchLength;
    int matchPosition;

    /**
     * Clamps value to 1..6 and takes that level's budget, e.g. 0 becomes level 1 (6 candidates)
     * and 9 becomes level 6 (1000).
     */
    public void setLevel(int value) {
        if (value < 1) {
            value = 1;
        }
        if (value > 6) {
            value = 6;
        }
        this.chainLimit = this.maxChainLengths[value - 1];
    }

    /**
     * Masking with 0x3fff keeps 14 bits, so the result always indexes the 16384-entry hashHead.
     */
    private int hashOf(int c1, int c2, int c3) {
        return ((c1 << 6) ^ (c2 << 3) ^ c3) & 0x3fff;
    }

    /**
     * Pushes position onto the front of its hash chain, linking it to the previous head.
     */
    private void insertHash(int c1, int c2, int c3, int position) {
        int hash = ((c1 << 6) ^ (c2 << 3) ^ c3) & 0x3fff;
        short oldHead = this.hashHead[hash];
        this.hashHead[hash] = (short) position;
        this.hashPrev[position] = oldHead;
    }

    /**
     * Rebases every stored position after the window contents moved down by shift; links pointing
     * below shift have left the window and become -1. Example: shift 7232 turns head 40000 into
     * 32768 and head 5000 into -1.
     */
    private void slideWindow(int shift) {
        for (int i = 0; i < hashTableSize; i++) {
            int position = this.hashHead[i] & 65535;
            if (position != 65535) {
                if (position < shift) {
                    this.hashHead[i] = -1;
                } else {
                    this.hashHead[i] = (short) (this.hashHead[i] - shift);
                }
            }
        }
        // Only positions before the current one hold links, and each moves to index i - shift.
        for (int i = shift; i < this.position; i++) {
            int prev = this.hashPrev[i] & 65535;
            if (prev == 65535 || prev < shift) {
                this.hashPrev[i - shift] = -1;
            } else {
                this.hashPrev[i - shift] = (short) (prev - shift);
            }
        }
    }

    /**
     * Allocates the window and both hash tables with every link empty, then reset clears the
     * inherited state and the block encoder.
     */
    public LzCompressor() {
        this.maxChainLengths[0] = 6;
        this.maxChainLengths[1] = 20;
        this.maxChainLengths[2] = 45;
        this.maxChainLengths[3] = 80;
        this.maxChainLengths[4] = 200;
        this.maxChainLengths[5] = 1000;
        this.symbolSink = new BlockEncoder();
        this.output = new OutputState();
        this.flushMode = 0;
        this.byteCount = 0L;
        // 65535 bytes, so every position stays below the 65535 value used as the empty marker.
        this.window = new byte[65535];
        this.position = 0;
        this.windowEnd = 0;
        this.hashHead = new short[hashTableSize];
        for (int i = 0; i < hashTableSize; i++) {
            this.hashHead[i] = -1;
        }
        this.hashPrev = new short[65535];
        for (int i = 0; i < 65535; i++) {
            this.hashPrev[i] = -1;
        }
        reset();
    }

    @Override
    public void reset() {
        super.reset();
        this.symbolSink.reset();
        for (int i = 0; i < hashTableSize; i++) {
            this.hashHead[i] = -1;
        }
        for (int i = 0; i < 65535; i++) {
            this.hashPrev[i] = -1;
        }
    }

    /**
     * Walks the chain from hash h for the longest match at position + n, where n is 0, or 1 for
     * the lazy look-ahead. Candidates more than 32768 bytes back end the walk. A candidate is
     * compared in full only if its byte at the current best length already agrees, since otherwise
     * it cannot beat the best.
     */
    private void findLongestMatch(int h, int n) {
        int chainLimit = this.chainLimit;
        int i = this.hashHead[h] & 65535;
        int limit = this.position + n;
        for (; i != 65535 && i >= limit - 32768 && chainLimit-- > 0; i = this.hashPrev[i] & 65535) {
            if (this.window[i + this.matchLength] == this.window[limit + this.matchLength]) {
                int len;
                // Counts equal bytes up to matchLimit; a match reaching matchLimit cannot be
                // improved, so the search ends there.
                for (len = 0; len < this.matchLimit && this.window[i + len] == this.window[limit + len]; len++) {
                }
                if (len > this.matchLength) {
                    this.matchLength = len;
                    this.matchPosition = i;
                    if (len == this.matchLimit) {
                        return;
                    }
                }
            }
            // When the budget runs out, the chain is cut at this candidate, so later searches
            // through it stop here too.
            if (--chainLimit == 0) {
                this.hashPrev[i] = -1;
                return;
            }
        }
    }

    /**
     * Lazy matching emits symbols while more than 259 bytes lie ahead of position, so a 258-byte
     * match plus the next-byte lookahead stays inside the window. It returns true as soon as the
     * encoder reports a full block. Otherwise, with flush true it returns false at the lookahead
     * limit, and with flush false it hands the tail to compressGreedy and returns true.
     */
    private boolean compressLazy(boolean flush) {
        int end = this.windowEnd - 257 - 2;
        this.matchLimit = 258;
        while (this.position < end) {
            int h = hashOf(this.window[this.position], this.window[this.position + 1], this.window[this.position + 2]);
            this.matchLength = 0;
            if (this.hashHead[h] != -1) {
                findLongestMatch(h, 0);
            }
            boolean full;
            // Before a match of 3 or more is taken, a match at the next byte is tried; matchLength
            // stays at lastLength unless a strictly longer one is found, so the current match is
            // kept otherwise.
            if (this.matchLength > 2) {
                int lastLength = this.matchLength;
                int nextHash = hashOf(this.window[this.position + 1], this.window[this.position + 2], this.window[this.position + 3]);
                if (this.hashHead[nextHash] != -1) {
                    findLongestMatch(nextHash, 1);
                    // a longer match starts at the next byte, so this byte goes out as a literal
                    if (lastLength < this.matchLength) {
                        insertHash(this.window[this.position], this.window[this.position + 1], this.window[this.position + 2], this.position);
                        if (this.symbolSink.writeLiteral(this.window[this.position++] & 255)) {
                            return true;
                        }
                    }
                }
                // If a literal was deferred, position has moved to the byte where the longer match
                // starts, so position - matchPosition is still its distance.
                insertHash(this.window[this.position], this.window[this.position + 1], this.window[this.position + 2], this.position);
                full = this.symbolSink.writeMatch(this.matchLength, this.position - this.matchPosition);
                int matchEnd = this.position + this.matchLength;
                this.position++;
                // A full block ends this call; position jumps past the match without hashing the
                // skipped bytes, so the next block resumes after it.
                if (full) {
                    this.position = matchEnd;
                    return true;
                }
                // Every byte covered by the match is hashed so later searches can find it.
                while (this.position < matchEnd) {
                    int hash = ((this.window[this.position] << 6) ^ (this.window[this.position + 1] << 3) ^ this.window[this.position + 2]) & 0x3fff;
                    short oldHead = this.hashHead[hash];
                    this.hashHead[hash] = (short) this.position;
                    this.hashPrev[this.position] = oldHead;
                    this.position++;
                }
            } else {
                int hash = ((this.window[this.position] << 6) ^ (this.window[this.position + 1] << 3) ^ this.window[this.position + 2]) & 0x3fff;
                short oldHead = this.hashHead[hash];
                this.hashHead[hash] = (short) this.position;
                this.hashPrev[this.position] = oldHead;
                full = this.symbolSink.writeLiteral(this.window[this.position++] & 255);
            }
            if (full) {
                return true;
            }
        }
        if (flush) {
            return false;
        }
        compressGreedy();
        return true;
    }

    /**
     * Greedy matching runs up to windowEnd and caps each match at the bytes left, e.g. 100 when
     * windowEnd is 1000 and position is 900. The last two bytes cannot start a 3-byte hash and are
     * written as literals.
     */
    private void compressGreedy() {
        int end = this.windowEnd - 2;
        int afterEnd = this.windowEnd;
        while (this.position < end) {
            int h = hashOf(this.window[this.position], this.window[this.position + 1], this.window[this.position + 2]);
            this.matchLength = 0;
            if (this.hashHead[h] != -1) {
                this.matchLimit = afterEnd - this.position < 258 ? afterEnd - this.position : 258;
                findLongestMatch(h, 0);
            }
            insertHash(this.window[this.position], this.window[this.position + 1], this.window[this.position + 2], this.position);
            boolean full;
            if (this.matchLength >= 3) {
                full = this.symbolSink.writeMatch(this.matchLength, this.position - this.matchPosition);
                int matchEnd = this.position + this.matchLength;
                this.position++;
                while (this.position < matchEnd) {
                    // Positions in the final two bytes have no full 3-byte sequence to hash.
                    if (this.position < afterEnd - 2) {
                        insertHash(this.window[this.position], this.window[this.position + 1], this.window[this.position + 2], this.position);
                    }
                    this.position++;
                }
            } else {
                full = this.symbolSink.writeLiteral(this.window[this.position++] & 255);
            }
            if (full) {
                return;
            }
        }
        while (this.position < this.windowEnd) {
            if (this.symbolSink.writeLiteral(this.window[this.position++] & 255)) {
                return;
            }
        }
    }

    private void fillWindow() {
        // When new input would overflow the window and position is past 32768, everything older
        // than 32768 bytes before position is dropped so match distances stay reachable.
        if ((this.windowEnd + (this.inputEnd - this.inputOffset)) - 65535 >= 0 && this.position > 32768) {
            // Example: position 40000 gives shift 7232, so position becomes 32768 and a full 32768
            // bytes of history remain.
            int shift = this.position - 32768;
            System.arraycopy(this.window, shift, this.window, 0, this.windowEnd - shift);
            slideWindow(shift);
            this.position -= shift;
            this.windowEnd -= shift;
        }
        // Takes as much pending input as fits, e.g. with windowEnd 52768 after a slide and 10000
        // bytes pending, all 10000 are copied.
        int more = Math.min(65535 - this.windowEnd, this.inputEnd - this.inputOffset);
        System.arraycopy(this.input, this.inputOffset, this.window, this.windowEnd, more);
        this.windowEnd += more;
        this.inputOffset += more;
    }

    /**
     * Each call does one step and returns what drainOutput yields, or 0 when there is nothing to
     * emit; while the output is not open it only drains.
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws AsnException {
        if (!this.output.isOpen()) {
            return drainOutput(buffer, offset, length);
        }
        if (this.inputOffset < this.inputEnd) {
            fillWindow();
        }
        // Lazy matching runs only with at least 257 bytes ahead; a true result means a full block,
        // which is flushed as non-final.
        if (this.position + 257 <= this.windowEnd && compressLazy(true)) {
            this.symbolSink.flushBlock(this.output, false);
            this.symbolSink.reset();
            return drainOutput(buffer, offset, length);
        }
        // Modes 1 and 3 consume everything left; if input remains or the window was not fully
        // consumed, a non-final block is flushed and later calls continue.
        if (this.flushMode == 1 || this.flushMode == 3) {
            compressLazy(false);
            if (this.position != this.windowEnd || this.inputOffset < this.inputEnd) {
                this.symbolSink.flushBlock(this.output, false);
                this.symbolSink.reset();
                return drainOutput(buffer, offset, length);
            }
            // Only mode 1 marks this last block final and clears the output state; mode 1 then
            // moves to 2, which only drains, and mode 3 returns to 0.
            this.symbolSink.flushBlock(this.output, this.flushMode == 1);
            this.symbolSink.reset();
            if (this.flushMode == 1) {
                this.output.clear();
            }
            this.flushMode = this.flushMode == 1 ? 2 : 0;
            return drainOutput(buffer, offset, length);
        }
        if (this.flushMode == 2) {
            return drainOutput(buffer, offset, length);
        }
        return 0;
    }
}
