package VallaVio;

/**
 * An [n] EXPLICIT wrapper around one element.
 */
class ContentElement extends AsnElement {
    AsnElement element;

    public ContentElement(int tag) {
        this.tag = tag;
    }

    /**
     * Parses the wrapper with element as its inner value.
     */
    int decodeValue(byte[] data, int offset, AsnElement element) {
        // The inner element must be set before parse, because decode reads it.
        this.element = element;
        return parse(data, offset);
    }

    @Override
    protected int decode(byte[] data, int offset) {
        offset = element.parse(data, offset);
        // An invalid inner element ends the decode here, so the wrapper's own finishing step runs
        // only after a valid inner value.
        if (!element.valid) return offset;
        return finishDecode(data, offset);
    }

    @Override
    public void encode(DerOutput out) throws AsnException {
        // The inner element is encoded alone first so its length is known; wrapWithTag then puts
        // the [n] tag and that length in front.
        DerOutput inner = new DerOutput();
        element.encode(inner);
        inner.wrapWithTag(tag);
        out.write(inner.toByteArray());
    }
}
