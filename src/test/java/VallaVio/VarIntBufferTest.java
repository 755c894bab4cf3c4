/*
 * Tests VarIntBuffer's variable-length integers: decoding the RFC 9000 sample values, writing
 * plain, length-prefixed and pair forms and reading them back, and the size and range checks that
 * throw AsnException.
 */
package VallaVio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VarIntBufferTest {
    /**
     * Requiring nothing to remain makes a decoder that stops early fail as well.
     */
    private static long read(String hex) {
        VarIntBuffer buffer = new VarIntBuffer(Hex.bytes(hex));
        long value = buffer.readVarIntValue();
        assertEquals(0, buffer.remaining());
        return value;
    }

    @Test
    void readsTheRfc9000Vectors() {
        assertEquals(151288809941952652L, read("c2197c5eff14e88c"));
        assertEquals(494878333L, read("9d7f3e7d"));
        assertEquals(15293L, read("7bbd"));
        assertEquals(37L, read("25"));
        // 4025 shows the two-byte form of 37 is accepted too; the shortest form is not required.
        assertEquals(37L, read("4025"));
    }

    @Test
    void writesValuesSizedValuesPairsAndBytes() {
        VarIntBuffer buffer = new VarIntBuffer();
        buffer.writeVarInt(300);
        buffer.writeSizedVarInt(300);
        buffer.writeVarIntPair(5, 1000);
        buffer.writeBytes(new byte[] { 1, 2, 3 });
        // 300 takes the two-byte form 412c; the sized form puts its length 02 first; the pair
        // writes 5 as 05 then 1000 sized as 02 43e8; the bytes get a length of 03. Reading back,
        // readVarIntChecked consumes the length prefix, and the 3 left are the raw bytes.
        assertEquals("412c" + "02412c" + "050243e8" + "03010203", Hex.of(buffer.toByteArray()));
        assertEquals(300, buffer.readVarIntValue());
        assertEquals(300, buffer.readVarIntChecked());
        assertEquals(5, buffer.readVarIntValue());
        assertEquals(1000, buffer.readVarIntChecked());
        assertEquals(3, buffer.readVarIntValue());
        assertEquals(3, buffer.remaining());
        buffer.reset();
        assertEquals(0, buffer.remaining());
    }

    @Test
    void checksLengthsAndBounds() {
        // A length prefix of 1 ahead of a two-byte varint is expected to fail with error code -1.
        assertEquals(-1, assertThrows(AsnException.class,
                () -> new VarIntBuffer(Hex.bytes("01412c")).readVarIntChecked()).getErrorCode());
        // A four-byte form cut short after two bytes throws.
        assertThrows(AsnException.class, () -> new VarIntBuffer(Hex.bytes("9d7f")).readVarIntValue());
        assertEquals(1, VarIntBuffer.sizeOfVarInt(63));
        assertEquals(2, VarIntBuffer.sizeOfVarInt(64));
        assertEquals(4, VarIntBuffer.sizeOfVarInt(16384));
        assertEquals(8, VarIntBuffer.sizeOfVarInt(1L << 30));
        // Values from 2^62 up have no size and give -1, while writing one throws; a negative value
        // throws at once.
        assertEquals(-1, VarIntBuffer.sizeOfVarInt(1L << 62));
        assertThrows(AsnException.class, () -> VarIntBuffer.sizeOfVarInt(-1));
        assertThrows(AsnException.class, () -> new VarIntBuffer().writeVarInt(1L << 62));
    }
}
