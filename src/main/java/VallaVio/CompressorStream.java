package VallaVio;

/**
 * Base of a raw DEFLATE (RFC 1951) compressor: it holds the input, the sliding window and the
 * output, and the caller's controls. Input given to setInput is read in place until it is used up.
 */
abstract class CompressorStream {
    OutputState output;
    /** 0 none, 1 finish requested, 2 finished, 3 flush requested. */
    int flushMode;
    /**
     * Counts every byte given to setInput, compressed yet or not.
     */
    long byteCount;
    byte[] window;
    int position;
    int windowEnd;
    byte[] input;
    int inputOffset;
    int inputEnd;

    public void reset() {
        output = new OutputState();
        flushMode = 0;
        byteCount = 0;
        position = 0;
        windowEnd = 0;
        input = null;
        inputOffset = 0;
        inputEnd = 0;
    }

    /**
     * Compresses more input if need be and copies compressed bytes into b; returns the count,
     * 0 when more input is needed, and -1 once the stream is finished and read.
     */
    public abstract int read(byte[] b, int off, int len);

    protected int drainOutput(byte[] b, int off, int len) {
        return output.drain(b, off, len);
    }

    public void setInput(byte[] b, int off, int len) {
        // The caller's array is kept, not copied, so it must stay unchanged until needsInput is
        // true.
        input = b;
        inputOffset = off;
        inputEnd = off + len;
        byteCount += len;
    }

    public boolean needsInput() {
        return inputOffset >= inputEnd;
    }

    /**
     * Ends the stream once all input given so far is compressed.
     */
    public void finish() {
        // Only a request; finished() turns true once mode 2 is reached and the output is drained.
        flushMode = 1;
    }

    /**
     * Ends the current block so that all input given so far can be decoded.
     */
    public void flush() {
        flushMode = 3;
    }

    public boolean finished() {
        // Needs the final block written and every output byte read.
        return flushMode == 2 && output.waiting() == 0;
    }
}
