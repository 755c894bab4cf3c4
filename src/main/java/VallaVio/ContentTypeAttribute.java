/*
 * Encodes and decodes an attribute made of an object identifier followed by a content element.
 * Encoding writes both into a separate output and wraps that with the attribute's tag before
 * copying it out; decoding reads the identifier first and picks the content's value type from it.
 */
package VallaVio;

class ContentTypeAttribute extends AsnElement {
    ObjectIdentifier oid = new ObjectIdentifier();
    ContentElement content = new ContentElement(160);

    public ContentTypeAttribute() {
        tag = 48;
    }

    @Override
    public void encode(DerOutput derOutput) throws AsnException {
        DerOutput contentOutput = new DerOutput();
        oid.encode(contentOutput);
        content.encode(contentOutput);
        contentOutput.wrapWithTag(tag);
        derOutput.write(contentOutput.toByteArray());
    }

    @Override
    protected int decode(byte[] data, int offset) {
        offset = oid.parse(data, offset);
        // An invalid identifier stops decoding and returns the offset reached so far.
        if (!oid.valid) return offset;

        if (oid.oid.equals("1.3.6.1.4.1.311.20.2.3")) {
            offset = content.decodeValue(data, offset, new ExtensionValue());
            if (!content.valid) return offset;
        } else if (oid.oid.equals("1.3.6.1.4.1.311.25.1")) {
            offset = content.decodeValue(data, offset, new BytesValue());
            if (!content.valid) return offset;
        } else {
            // Any other identifier is rejected here rather than decoded.
            throw new AsnException(224, "Unrecognized Content-Type object identifier " + oid.oid);
        }

        return finishDecode(data, offset);
    }
}
