/*
 * Checks that LzCompressor produces raw deflate data that java.util.zip.Inflater can decode.
 * compress gives the whole input to a fresh compressor, calls finish and drains read until the
 * stream ends. inflate then decodes the result and asserts whether the final block was reached.
 * Two tiny inputs are pinned to exact bytes, a 200 KiB mixed input must round-trip at levels 1 to
 * 6, and a second test feeds input in slices with a flush first.
 */
package VallaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Inflater;
import org.junit.jupiter.api.Test;

class LzCompressorTest {
    /** Reads until the stream ends (-1), or until nothing more comes (0) and the input is used up. */
    private static byte[] readAll(LzCompressor lz, int bufferSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufferSize];
        int n;
        // A 0-byte read stops the loop only while needsInput is true. A 0 with needsInput false
        // means output may still be pending, so reading goes on.
        while ((n = lz.read(buffer, 0, buffer.length)) != -1 && (n > 0 || !lz.needsInput())) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] compress(byte[] data, int level) {
        LzCompressor lz = new LzCompressor();
        lz.setLevel(level);
        lz.setInput(data, 0, data.length);
        lz.finish();
        byte[] out = readAll(lz, 4096);
        assertTrue(lz.finished());
        return out;
    }

    private static byte[] inflate(byte[] deflated, boolean mustFinish) throws Exception {
        Inflater inflater = new Inflater(true);
        // Inflater(true) expects raw deflate with no zlib wrapper, and in that mode it needs one
        // extra dummy byte after the data, hence the copy one byte longer.
        inflater.setInput(Arrays.copyOf(deflated, deflated.length + 1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = inflater.inflate(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        // Callers pass mustFinish false after a mere flush: everything so far decodes, but no
        // final block has been written yet.
        assertEquals(mustFinish, inflater.finished());
        return out.toByteArray();
    }

    private static byte[] mixed(int size) {
        Random random = new Random(7);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each 3000-byte cycle is 1500 bytes of the 20-character phrase, which gives long
            // matches, then 1500 random bytes that barely compress. Seed 7 keeps the data
            // identical on every run.
            data[i] = (byte) (i % 3000 < 1500 ? "the quick brown fox ".charAt(i % 20) : random.nextInt(256));
        }
        return data;
    }

    @Test
    void compressesToRawDeflate() throws Exception {
        assertEquals("0300", Hex.of(compress(new byte[0], 6)));
        assertEquals("4b4c4a464300", Hex.of(compress("abcabcabcabcabcabc".getBytes(), 6)));
        byte[] data = mixed(200 * 1024);
        for (int level = 1; level <= 6; level++) {
            assertArrayEquals(data, inflate(compress(data, level), true));
        }
    }

    @Test
    void acceptsInputInPiecesAndFlushes() throws Exception {
        byte[] data = mixed(150000);
        LzCompressor lz = new LzCompressor();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        lz.setInput(data, 0, 70000);
        // flush must push out all 70000 bytes given so far, which the inflate with mustFinish
        // false below proves before any more input arrives.
        lz.flush();
        out.write(readAll(lz, 1000));
        assertArrayEquals(Arrays.copyOf(data, 70000), inflate(out.toByteArray(), false));
        for (int from = 70000; from < data.length; from += 20000) {
            // The remaining 80000 bytes go in as four 20000-byte slices starting at 70000, 90000,
            // 110000 and 130000; the last is min(20000, 150000 - 130000) = 20000.
            lz.setInput(data, from, Math.min(20000, data.length - from));
            out.write(readAll(lz, 1000));
        }
        lz.finish();
        out.write(readAll(lz, 1000));
        // Once finished and drained, read keeps returning -1.
        assertEquals(-1, lz.read(new byte[10], 0, 10));
        assertArrayEquals(data, inflate(out.toByteArray(), true));
    }
}
