package VallaVio;

import java.util.Arrays;

/**
 * A DER element (X.690): an identifier octet, a definite length and the content, which a parse
 * must consume exactly.
 */
abstract class AsnElement {
    /** The whole identifier octet, class and constructed bit included. */
    int tag;
    /** The primitive value to encode; after a parse, the content. */
    byte[] value;
    /** The content octets of the last parse. */
    byte[] content;
    int contentLength;
    /** Whether the last parse succeeded. */
    boolean valid;
    private int contentEnd;

    /**
     * Parses the element at offset; returns the offset past it, or where decoding stopped, with
     * valid false.
     */
    int parse(byte[] data, int offset) {
        valid = false;
        // Needs the identifier and a length octet; when offset + 1 reaches the end, the length
        // octet is missing.
        if (offset + 1 >= data.length || (data[offset] & 0xFF) != tag) return offset;
        int pos = offset + 1;
        int length = data[pos++] & 0xFF;
        // 0x80 is the indefinite form, which DER forbids; above 0x84 the length would need more
        // than four octets.
        if (length == 0x80 || length > 0x84) return offset;
        if (length > 0x80) {
            int n = length - 0x80;
            if (pos + n > data.length) return offset;
            length = 0;
            for (int i = 0; i < n; i++) {
                // Four octets can set bit 31, so the length can turn negative; 84 FF FF FF FF
                // gives -1, which the next check rejects.
                length = (length << 8) | (data[pos++] & 0xFF);
            }
        }
        // Rejects negative lengths and content running past the data, such as length 10 with 6
        // bytes left.
        if (length < 0 || length > data.length - pos) return offset;
        contentLength = length;
        contentEnd = pos + length;
        content = Arrays.copyOfRange(data, pos, contentEnd);
        return decode(data, pos);
    }

    /**
     * Decodes the content that starts at offset; constructed types read their parts here.
     */
    protected int decode(byte[] data, int offset) {
        decode();
        // A primitive content is taken whole, so decoding always ends at its last octet.
        return finishDecode(data, offset + contentLength);
    }

    /**
     * Decodes a primitive content.
     */
    protected void decode() {
        value = content;
    }

    /**
     * The element is valid when decoding ended exactly at the end of its content.
     */
    protected int finishDecode(byte[] data, int offset) {
        // Subclasses pass where their parts ended; stopping short of the content end or going past
        // it makes the element invalid.
        valid = offset == contentEnd;
        return offset;
    }

    public void encode(DerOutput out) throws AsnException {
        writeTo(out);
    }

    public void writeTo(DerOutput out) throws AsnException {
        out.writeEncoded(value, tag);
    }
}
