/*
 * Reads and writes unsigned variable-length integers of 1, 2, 4 or 8 bytes. The top two bits of
 * the first byte give the length (00, 01, 10, 11), and the remaining bits start the big-endian
 * value. writeSizedVarInt and readVarIntChecked form a pair that stores the encoded length as its
 * own varint before the value.
 */
package VallaVio;

class VarIntBuffer extends BaseBuffer {
    public VarIntBuffer() {
    }

    public VarIntBuffer(byte[] data) {
        super(data);
    }

    /**
     * Returns the encoded size; above 4611686018427387903 (2^62 - 1) it returns -1, while the
     * writers throw instead.
     */
    public static int sizeOfVarInt(long value) {
        if (value < 0) {
            throw new AsnException(-1, "Failed to write variable length integer: " + value);
        }
        if (value <= 63) {
            return 1;
        }
        if (value <= 16383) {
            return 2;
        }
        if (value <= 1073741823) {
            return 4;
        }
        return value <= 4611686018427387903L ? 8 : -1;
    }

    /**
     * Example: 300 (0x12C) needs two bytes, written as 0x41 (high byte 1 with bit 64 set) and then
     * 0x2C.
     */
    public void writeVarInt(long value) {
        if (value >= 0 && value <= 63) {
            append((byte) value);
            return;
        }
        if (value >= 0 && value <= 16383) {
            appendByte(((int) value >> 8) | 64);
            appendByte((int) (value & 255));
        } else if (value >= 0 && value <= 1073741823) {
            appendByte(((int) ((value >> 24) & 255)) | 128);
            appendByte((int) ((value >> 16) & 255));
            appendByte((int) ((value >> 8) & 255));
            appendByte((int) (value & 255));
        } else if (value >= 0 && value <= 4611686018427387903L) {
            appendByte(((int) ((value >> 56) & 255)) | 192);
            appendByte((int) ((value >> 48) & 255));
            appendByte((int) ((value >> 40) & 255));
            appendByte((int) ((value >> 32) & 255));
            appendByte((int) ((value >> 24) & 255));
            appendByte((int) ((value >> 16) & 255));
            appendByte((int) ((value >> 8) & 255));
            appendByte((int) (value & 255));
        } else {
            throw new AsnException(-1, "Failed to write variable length integer.");
        }
    }

    public void writeSizedVarInt(long value) {
        int sizeBytes = 1;
        if (value >= 0 && value <= 63) {
            sizeBytes = 1;
        } else if (value >= 0 && value <= 16383) {
            sizeBytes = 2;
        } else if (value >= 0 && value <= 1073741823) {
            sizeBytes = 4;
        } else if (value >= 0 && value <= 4611686018427387903L) {
            sizeBytes = 8;
        } else {
            throw new AsnException(-1, "Invalid variable length integer.");
        }
        writeVarInt(sizeBytes);
        writeVarInt(value);
    }

    /**
     * Decodes what writeVarInt wrote: e.g. first byte 0x41 has top bits 01, so one more byte is
     * read and (1 << 8) | 0x2C gives 300. The byte count is stored in lengthHolder[0] when a
     * holder is passed.
     */
    public long readVarInt(int[] lengthHolder) {
        long firstByte = readByte() & 255;
        // the two top bits of the first byte give the encoded length
        int numBytes = 1 << ((((int) firstByte) & 192) >> 6);
        long value = firstByte & 63;
        if (lengthHolder != null && lengthHolder.length > 0) {
            lengthHolder[0] = numBytes;
        }
        switch (numBytes) {
            case 1:
                return value;
            case 2:
                return (value << 8) | (readByte() & 255);
            case 4:
                return (value << 24) | readInt();
            case 8:
                return (value << 56) | readLong(7);
            default:
                throw new AsnException(-1, "Failed to decode variable length integer.");
        }
    }

    public long readVarIntValue() {
        return readVarInt(null);
    }

    /**
     * Reads the size varint, then the value, and fails when they disagree, e.g. a stored size of 2
     * followed by a one-byte value.
     */
    public long readVarIntChecked() {
        int[] numBytesHolder = new int[1];
        int numBytes = (int) readVarIntValue();
        long value = readVarInt(numBytesHolder);
        if (numBytes != numBytesHolder[0]) {
            throw new AsnException(-1, "Failed to decode length and variable length integer.");
        }
        return value;
    }

    public void writeVarIntPair(long pair1, long pair2) {
        writeVarInt(pair1);
        writeSizedVarInt(pair2);
    }

    /**
     * Length-prefixed: the byte count as a varint, then the bytes; an empty array writes just the
     * zero length.
     */
    public void writeBytes(byte[] buffer) {
        writeVarInt(buffer.length);
        if (buffer.length > 0) {
            appendBytes(buffer);
        }
    }

    /**
     * Rewinds both the read and write indexes, so the buffer is reused from the start.
     */
    @Override
    public void reset() {
        readIndex = 0;
        writeIndex = 0;
    }
}
