/*
 * An ASN element with tag 4 holding a byte array, which writeTo passes to DerOutput as one encoded
 * value.
 */
package VallaVio;

class BytesValue extends AsnElement {

    public BytesValue() { tag = 4; }

    public BytesValue(byte[] value) {
        tag = 4;
        this.value = value;
    } // BytesValue()

    @Override
    public void writeTo(DerOutput out) throws AsnException {
        out.writeEncoded(value, tag);
    } // writeTo()

} // BytesValue
