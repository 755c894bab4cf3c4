/*
 * Checks that ByteBuffer keeps written slices in order and reads them back across write
 * boundaries.
 */
package VallaVio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ByteBufferTest {
    @Test
    void readsBackAcrossChunks() {
        ByteBuffer buffer = new ByteBuffer();
        buffer.write("hello".getBytes(), 0, 5);
        buffer.write("xxworldxx".getBytes(), 2, 5);
        assertEquals(10, buffer.getSize());
        assertEquals("hel", new String(buffer.read(3)));
        assertEquals("lowo", new String(buffer.read(4)));
        // Asking for 10 when 3 remain returns just those 3; after that the empty buffer returns an
        // empty array.
        assertEquals("rld", new String(buffer.read(10)));
        assertEquals(0, buffer.getSize());
        assertEquals(0, buffer.read(1).length);
    }
}
