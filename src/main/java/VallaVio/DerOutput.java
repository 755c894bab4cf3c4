package VallaVio;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * Collects DER encodings.
 */
class DerOutput extends ByteArrayOutputStream {
    /**
     * Writes tag, length and value; lengths of 128 or more take the long form.
     */
    void writeEncoded(byte[] value, int tag) {
        int length = value == null ? 0 : value.length;
        write(tag);
        // Short form: a single length byte for lengths 0 to 127.
        if (length < 128) {
            write(length);
        } else {
            // Long form: e.g. 200 is written as 0x81 0xC8, and 300 as 0x82 0x01 0x2C.
            byte[] octets = BigInteger.valueOf(length).toByteArray();
            // toByteArray adds a leading 0 byte when the top bit is set; DER lengths are unsigned,
            // so that byte is dropped.
            int skip = octets[0] == 0 ? 1 : 0;
            write(0x80 | (octets.length - skip));
            write(octets, skip, octets.length - skip);
        }
        // A null value is written as length 0, with no content.
        if (length > 0) write(value, 0, length);
    }

    /**
     * Writes a dotted OID: the first two arcs as one subidentifier 40 * X + Y, each subidentifier in
     * base 128 with the high bit set on all bytes but the last.
     */
    void writeObjectIdentifier(String oid, int tag) throws AsnException {
        // The -1 limit keeps empty arcs, so 1..2 or a trailing dot fails the digit check.
        String[] arcs = oid == null ? new String[0] : oid.split("\\.", -1);
        long[] ids;
        try {
            ids = new long[arcs.length];
            for (int i = 0; i < arcs.length; i++) {
                // Only digits are accepted: signs, spaces and empty arcs are refused.
                if (!arcs[i].matches("[0-9]+")) throw new NumberFormatException(arcs[i]);
                ids[i] = Long.parseLong(arcs[i]);
            }
        } catch (NumberFormatException e) {
            throw new AsnException(446, "Malformed object identifier: " + oid);
        }
        // The first arc must be 0, 1 or 2. Under 0 and 1 the second arc must be below 40, so 40 *
        // X + Y stays unambiguous.
        if (ids.length < 2 || ids[0] > 2 || (ids[0] < 2 && ids[1] >= 40)) {
            throw new AsnException(446, "Malformed object identifier: " + oid);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 1; i < ids.length; i++) {
            // E.g. in 1.2.840, 40 * 1 + 2 = 42 is 0x2A, and 840 is 0x86 0x48.
            long id = i == 1 ? ids[0] * 40 + ids[1] : ids[i];
            int shift = 0;
            while ((id >>> (shift + 7)) != 0) shift += 7;
            for (; shift > 0; shift -= 7) {
                body.write((int) (0x80 | ((id >>> shift) & 0x7F)));
            }
            body.write((int) (id & 0x7F));
        }
        writeEncoded(body.toByteArray(), tag);
    }

    /**
     * Turns what was written so far into the content of one element with the given tag.
     */
    void wrapWithTag(int tag) {
        // The bytes written so far become the body; reset empties the stream before the header is
        // written.
        byte[] body = toByteArray();
        reset();
        writeEncoded(body, tag);
    }

    @Override
    public void write(byte[] b) {
        write(b, 0, b.length);
    }
}
