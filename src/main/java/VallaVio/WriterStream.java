package VallaVio;

import java.io.ByteArrayOutputStream;

/**
 * Collects the encoded bytes of a subpacket.
 */
class WriterStream extends ByteArrayOutputStream {
    @Override
    public void write(byte[] b) {
        // Overridden so write(byte[]) no longer declares IOException; the bytes go through
        // write(b, 0, b.length).
        write(b, 0, b.length);
    }
}
