/*
 * Exercises QpackCodec. encodeHeaders turns a flat name/value list into a header block; in these
 * cases it writes no encoder-stream instructions. decodeHeaders turns a block back into that list
 * and appends acknowledgements to a DataBuffer. processEncoderInstructions reads encoder-stream
 * bytes from a VarIntBuffer into the codec's table and writes decoder-stream bytes. Failures
 * surface as AsnException with codes 512 and 513. The codec instance keeps its table between
 * calls, so the steps in encoderStreamFillsTheDecoderTable only hold in the order written.
 */
package VallaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class QpackCodecTest {
    /**
     * The logging callback drops every message.
     */
    private final QpackCodec codec = new QpackCodec((level, message, category) -> { });

    private Vector<String> decode(String block, long streamId, DataBuffer ack) {
        Vector<String> fields = new Vector<String>();
        codec.decodeHeaders(Hex.bytes(block), fields, streamId, ack);
        return fields;
    }

    private String encode(String... headers) {
        DataBuffer instructions = new DataBuffer();
        DataBuffer block = new DataBuffer();
        codec.encodeHeaders(new Vector<String>(Arrays.asList(headers)), instructions, block);
        // Every encode here must leave the instruction buffer empty, so the block alone carries
        // the headers.
        assertEquals(0, instructions.toByteArray().length);
        return Hex.of(block.toByteArray());
    }

    @Test
    void encodesWithTheStaticTableAndLiterals() {
        assertEquals("0000510b2f696e6465782e68746d6c", encode(":path", "/index.html"));
        String block = encode(":method", "GET", ":scheme", "https", ":authority", "example.com", ":path", "/",
                "User-Agent", "t/1", "x-custom-header-long-name", "value with spaces", "content-type", "text/plain");
        assertEquals("0000d1d7500b6578616d706c652e636f6dc15f5003742f312712782d637573746f6d2d6865616465722d6c6f6e"
                + "672d6e616d651176616c7565207769746820737061636573f5", block);
        // Decoding gives names in lower case, so User-Agent comes back as user-agent.
        assertEquals(List.of(":method", "GET", ":scheme", "https", ":authority", "example.com", ":path", "/",
                "user-agent", "t/1", "x-custom-header-long-name", "value with spaces", "content-type", "text/plain"),
                decode(block, 0, new DataBuffer()));
    }

    @Test
    void decodesHuffmanCodedValues() {
        assertEquals("f1e3c2e5f23a6ba0ab90f4ff", Hex.of(Huffman.encode("www.example.com")));
        assertEquals(List.of(":authority", "www.example.com"), decode("0000508cf1e3c2e5f23a6ba0ab90f4ff", 0, new DataBuffer()));
    }

    @Test
    void encoderStreamFillsTheDecoderTable() {
        // The limits are set before any encoder instructions are read.
        codec.setLimits(true, 220, 0);
        VarIntBuffer stream = new VarIntBuffer();
        DataBuffer decoderStream = new DataBuffer();
        DataBuffer ack = new DataBuffer();

        stream.appendBytes(Hex.bytes("3fbd01c00f7777772e6578616d706c652e636f6dc10c2f73616d706c652f70617468"));
        codec.processEncoderInstructions(stream, decoderStream);
        assertEquals("02", Hex.of(decoderStream.toByteArray()));
        // The block decoded on stream 4 refers to entries added by the instructions above and
        // writes an acknowledgement into ack.
        assertEquals(List.of(":authority", "www.example.com", ":path", "/sample/path"), decode("03811011", 4, ack));
        assertEquals("84", Hex.of(ack.toByteArray()));

        stream.appendBytes(Hex.bytes("4a637573746f6d2d6b65790c637573746f6d2d76616c7565"));
        codec.processEncoderInstructions(stream, decoderStream);
        assertEquals("01", Hex.of(decoderStream.toByteArray()));

        stream.appendBytes(Hex.bytes("02"));
        codec.processEncoderInstructions(stream, decoderStream);
        assertEquals("01", Hex.of(decoderStream.toByteArray()));
        // ack is cleared so the next assertion sees only the acknowledgement for stream 8.
        ack.clear();
        assertEquals(List.of(":authority", "www.example.com", ":path", "/", "custom-key", "custom-value"),
                decode("050080c181", 8, ack));
        assertEquals("88", Hex.of(ack.toByteArray()));

        stream.appendBytes(Hex.bytes("810d637573746f6d2d76616c756532"));
        codec.processEncoderInstructions(stream, decoderStream);
        assertEquals("01", Hex.of(decoderStream.toByteArray()));
        assertEquals(List.of("custom-key", "custom-value2"), decode("060080", 8, new DataBuffer()));
        // The same stream and prefix with a different reference fails with code 512 after the last
        // insertion.
        AsnException evicted = assertThrows(AsnException.class, () -> decode("060084", 8, new DataBuffer()));
        assertEquals(512, evicted.getErrorCode());
    }

    @Test
    void malformedInputIsRefused() {
        // Each malformed header block or Huffman string is refused with 512, and the malformed
        // encoder-stream input with 513.
        assertEquals(512, assertThrows(AsnException.class, () -> decode("0000ff7f", 0, new DataBuffer())).getErrorCode());
        VarIntBuffer stream = new VarIntBuffer(Hex.bytes("ff2400"));
        assertEquals(513, assertThrows(AsnException.class,
                () -> codec.processEncoderInstructions(stream, new DataBuffer())).getErrorCode());
        assertEquals(512, assertThrows(AsnException.class, () -> decode("0000510b2f696e", 0, new DataBuffer())).getErrorCode());
        assertEquals(512, assertThrows(AsnException.class, () -> Huffman.decode(Hex.bytes("f1e3ff"))).getErrorCode());
        assertEquals(512, assertThrows(AsnException.class, () -> Huffman.decode(Hex.bytes("f0"))).getErrorCode());
    }
}
