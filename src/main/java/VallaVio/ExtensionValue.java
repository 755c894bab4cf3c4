package VallaVio;

import java.nio.charset.StandardCharsets;

/**
 * A UTF8String value, as the user principal name otherName carries it.
 */
class ExtensionValue extends AsnElement {
    String text;

    public ExtensionValue() {
        // Tag 12 is the universal UTF8String tag.
        tag = 12;
    }

    public ExtensionValue(String text) {
        this();
        this.text = text;
    }

    @Override
    protected void decode() {
        // The content octets are read as UTF-8, the same encoding writeTo uses.
        text = new String(content, StandardCharsets.UTF_8);
    }

    @Override
    public void writeTo(DerOutput out) throws AsnException {
        // Encoded as UTF-8, so decode gives the same text back.
        out.writeEncoded(text.getBytes(StandardCharsets.UTF_8), tag);
    }
}
