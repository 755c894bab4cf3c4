/*
 * Checks DER encoding and parsing of the ASN.1 element classes by comparing them with fixed hex
 * and by round trips: object identifiers, long-form octet string lengths, ContentTypeAttribute
 * values and a level and amount subpacket, plus the error codes for input they refuse.
 */
package VallaVio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AsnElementTest {
    /**
     * Encodes into a fresh DerOutput and returns the bytes as hex, so assertions can compare
     * strings.
     */
    private static String encode(AsnElement element) {
        DerOutput out = new DerOutput();
        element.encode(out);
        return Hex.of(out.toByteArray());
    }

    private static ObjectIdentifier oid(String text) {
        ObjectIdentifier oid = new ObjectIdentifier();
        oid.oid = text;
        return oid;
    }

    /**
     * Asserts that the parser consumed the whole input and marked the element valid before
     * returning it.
     */
    private static ObjectIdentifier parseOid(String hex) {
        ObjectIdentifier oid = new ObjectIdentifier();
        byte[] der = Hex.bytes(hex);
        assertEquals(der.length, oid.parse(der, 0));
        assertTrue(oid.valid);
        return oid;
    }

    @Test
    void objectIdentifiersRoundTrip() {
        assertEquals("06062a864886f70d", encode(oid("1.2.840.113549")));
        assertEquals("060a2b060104018237140203", encode(oid("1.3.6.1.4.1.311.20.2.3")));
        assertEquals("0603883703", encode(oid("2.999.3")));
        assertEquals("1.2.840.113549", parseOid("06062a864886f70d").oid);
        assertEquals("2.999.3", parseOid("0603883703").oid);
    }

    @Test
    void malformedObjectIdentifiersAreRefused() {
        // Each text must be refused on encode with code 446: a single arc, a first arc above 2, a
        // second arc of 40 under a first arc of 1, an empty arc, a non-digit arc and null.
        for (String text : new String[] { "1", "3.1", "1.40", "1..2", "1.a", null }) {
            assertEquals(446, assertThrows(AsnException.class, () -> encode(oid(text))).getErrorCode());
        }
        ObjectIdentifier truncated = new ObjectIdentifier();
        // These inputs are not complete object identifiers, so parse returns 0 and leaves valid
        // false instead of throwing; the last input throws 446 instead.
        assertEquals(0, truncated.parse(Hex.bytes("06062a8648"), 0));
        assertFalse(truncated.valid);
        assertEquals(0, truncated.parse(Hex.bytes("0480"), 0));
        assertFalse(truncated.valid);
        assertEquals(446, assertThrows(AsnException.class, () -> new ObjectIdentifier().parse(Hex.bytes("0600"), 0)).getErrorCode());
    }

    @Test
    void octetStringsTakeTheLongFormLength() {
        assertTrue(encode(new BytesValue(new byte[200])).startsWith("0481c80000"));
        String encoded = encode(new BytesValue(new byte[300]));
        assertTrue(encoded.startsWith("0482012c00"));
        BytesValue parsed = new BytesValue();
        // 304 is the 300 content bytes plus the four bytes before them that the checked prefix
        // shows.
        assertEquals(304, parsed.parse(Hex.bytes(encoded), 0));
        assertEquals(300, parsed.value.length);
    }

    @Test
    void otherNamesAreBuiltAndParsed() {
        String upn = "3020060a2b060104018237140203a0120c1075736572406578616d706c652e636f6d";
        ContentTypeAttribute attribute = new ContentTypeAttribute();
        attribute.oid.oid = "1.3.6.1.4.1.311.20.2.3";
        attribute.content.element = new ExtensionValue("user@example.com");
        assertEquals(upn, encode(attribute));

        ContentTypeAttribute parsed = new ContentTypeAttribute();
        // 34 is the byte length of the whole input, so parse returns everything it consumed,
        // including the outer header.
        assertEquals(34, parsed.parse(Hex.bytes(upn), 0));
        assertTrue(parsed.valid);
        assertEquals("user@example.com", ((ExtensionValue) parsed.content.element).text);

        ContentTypeAttribute guid = new ContentTypeAttribute();
        // With another identifier the parsed content comes back as a BytesValue rather than an
        // ExtensionValue.
        guid.parse(Hex.bytes("301f06092b0601040182371901a012041000112233445566778899aabbccddeeff"), 0);
        assertTrue(guid.valid);
        assertEquals("00112233445566778899aabbccddeeff", Hex.of(((BytesValue) guid.content.element).value));

        ContentTypeAttribute trailing = new ContentTypeAttribute();
        // This input is longer than the first one; it parses without throwing, but valid stays
        // false.
        trailing.parse(Hex.bytes("3021060a2b060104018237140203a0120c1075736572406578616d706c652e636f6d0500"), 0);
        assertFalse(trailing.valid);
    }

    @Test
    void unknownOtherNameIsRefused() {
        AsnException e = assertThrows(AsnException.class,
                () -> new ContentTypeAttribute().parse(Hex.bytes("300906032a0304a0020400"), 0));
        // An identifier with no known content type throws 224, and the message gives that
        // identifier in dotted form.
        assertEquals(224, e.getErrorCode());
        assertEquals("Unrecognized Content-Type object identifier 1.2.3.4", e.getMessage());
    }

    @Test
    void trustSignatureSubpacket() {
        LevelAmountField field = new LevelAmountField();
        // The two body bytes give level 1 and amount 0x78, which is 120.
        field.setEncodedBody(new byte[] { 1, 0x78 });
        assertEquals(1, field.getLevel());
        assertEquals(120, field.getAmount());
        assertEquals("03050178", Hex.of(field.encode()));
        String text = field.toString();
        assertEquals("\r\n\t\tType: 5\r\n\t\tCritical: false\r\n\t\t\tLevel: 1\r\n\t\t\tAmount: 120", text);
        // A second toString call must return the same text, so repeated calls do not pile up
        // output.
        assertEquals(text, field.toString());

        LevelAmountField shortBody = new LevelAmountField();
        shortBody.setEncodedBody(new byte[] { 1 });
        // With only one body byte there is no amount, so reading it throws AsnException.
        assertThrows(AsnException.class, shortBody::getAmount);
    }
}
