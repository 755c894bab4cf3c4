package VallaVio;

/**
 * An OpenPGP signature subpacket (RFC 4880 5.2.3.1): a length, a type octet whose bit 7 marks it
 * critical, and a body that is decoded on first use.
 */
abstract class LevelField {
    private int type;
    private boolean critical;
    private byte[] body;
    private int cursor;
    private boolean pending = false;
    protected TextBuilder text = new TextBuilder();

    protected void initialize(int type, boolean critical) {
        this.type = type;
        this.critical = critical;
    }

    /**
     * Keeps an encoded body; it is decoded when a value is first read.
     */
    void setEncodedBody(byte[] body) {
        this.body = body;
        this.pending = true;
    }

    protected void ensureDecoded() {
        // Decoding happens once per setEncodedBody, and the cursor restarts at 0 for it.
        if (!pending) return;
        cursor = 0;
        decodeBody();
        // pending is cleared only after decodeBody returns, so a failed decode is tried again on
        // the next read.
        pending = false;
    }

    protected int readInt(int size) {
        // For example, reading 4 bytes at cursor 2 of a 5-byte body throws.
        if (cursor + size > body.length) {
            throw new AsnException("Subpacket body of type " + type + " is too short");
        }
        int value = 0;
        for (int i = 0; i < size; i++) {
            // Big-endian: bytes 01 02 give 258, and size 4 with a high first byte gives a negative
            // int.
            value = (value << 8) | (body[cursor++] & 0xFF);
        }
        return value;
    }

    protected void writeInt(WriterStream s, int value, int size) {
        for (int i = size - 1; i >= 0; i--) {
            s.write((value >> (8 * i)) & 0xFF);
        }
    }

    protected abstract void encodeBody(WriterStream s) throws AsnException;

    protected abstract void decodeBody() throws AsnException;

    /**
     * The subpacket: its length (one octet below 192, two up to 8383, else 255 and four), the type
     * octet and the body.
     */
    byte[] encode() {
        // A pending body is decoded first, so encodeBody writes the values read from it.
        ensureDecoded();
        WriterStream bodyStream = new WriterStream();
        encodeBody(bodyStream);
        byte[] encodedBody = bodyStream.toByteArray();
        // The length counts the type octet as well as the body.
        int length = encodedBody.length + 1;
        WriterStream out = new WriterStream();
        if (length < 192) {
            out.write(length);
        } else if (length <= 8383) {
            // Two-octet form: length 1000 gives 1000 - 192 = 808 = 3 * 256 + 40, written as 195
            // and 40.
            out.write(((length - 192) >> 8) + 192);
            out.write((length - 192) & 0xFF);
        } else {
            out.write(0xFF);
            writeInt(out, length, 4);
        }
        // Bit 7 of the type octet marks the subpacket critical.
        out.write(critical ? type | 0x80 : type);
        out.write(encodedBody);
        return out.toByteArray();
    }

    @Override
    public String toString() {
        // The same builder is reused, so it is cleared on each call.
        text.clear();
        text.append("\r\n\t\tType: ");
        text.appendInt(type);
        text.append("\r\n\t\tCritical: " + critical);
        return text.build();
    }
}
