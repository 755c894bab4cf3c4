/*
 * Holds a level and an amount, written by encodeBody and read by decodeBody in that order, each
 * with a size argument of 1. Both getters call ensureDecoded before returning their field.
 */
package VallaVio;

class LevelAmountField extends LevelField {
    private int level;
    private int amount;

    public LevelAmountField() {
        initialize(5, false);
        level = 0;
        amount = 0;
    }

    public int getLevel() {
        ensureDecoded();
        return level;
    }

    public int getAmount() {
        ensureDecoded();
        return amount;
    }

    @Override
    protected void encodeBody(WriterStream stream) throws AsnException {
        writeInt(stream, level, 1);
        writeInt(stream, amount, 1);
    }

    @Override
    protected void decodeBody() throws AsnException {
        // The read order must match the write order in encodeBody.
        level = readInt(1);
        amount = readInt(1);
    }

    @Override
    public String toString() {
        // The parent's returned string is discarded; the lines below append to the shared text
        // builder and return its build.
        super.toString();
        text.append("\r\n\t\t\tLevel: ");
        text.appendInt(getLevel());
        text.append("\r\n\t\t\tAmount: ");
        text.appendInt(getAmount());
        return text.build();
    }
}
