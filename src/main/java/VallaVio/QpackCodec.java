/*
 * Encodes and decodes header field lists with QPACK compression, keeping one static table and
 * separate dynamic tables for the encoding and decoding sides. encodeHeaders turns name/value
 * pairs into a header block, which is a prefix with the required insert count and delta base
 * followed by field lines, and stages any table insertions as encoder instructions. decodeHeaders
 * reads a block back into name/value pairs, resolving dynamic references against decoderTable.
 * processEncoderInstructions fills that table from the peer and reports growth as decoder
 * instructions. setLimits supplies the capacities that the prefix arithmetic divides, so it runs
 * before blocks that use dynamic entries. All integers and strings go through the prefixed coding
 * of writeInteger/readInteger and encodeString/readString.
 */
package VallaVio;

import java.util.Vector;

class QpackCodec {
    private LogWriter logWriter = null;
    private boolean useHuffman = false;

    private HeaderTable staticTable = new HeaderTable(false);
    private HeaderTable encoderTable = new HeaderTable(true);
    private HeaderTable decoderTable = new HeaderTable(true);

    /**
     * Local limits govern decoding: capacityLimit caps Set Dynamic Table Capacity instructions and
     * sizes the wrap range in decodeHeaders.
     */
    private long capacityLimit = 0;
    private long blockedStreamsLimit = 0;

    /**
     * Remote limits describe the peer's decoder and size the wrap range used when this side writes
     * a block prefix.
     */
    private long remoteCapacityLimit = 0;
    private long remoteBlockedStreamsLimit = 0;

    public QpackCodec(LogWriter logWriter) {
        this.logWriter = logWriter;
    }

    /**
     * Takes a name at each even position and its value at the next odd position, lowercasing names
     * before lookup. Field lines go to a local buffer first because the prefix that precedes them
     * depends on the largest dynamic index referenced, which is known only after the loop.
     */
    public void encodeHeaders(Vector vHeaders, DataBuffer encoderInstruction, DataBuffer headerblock) {
        DataBuffer encoderInstructionBuffer = new DataBuffer();
        DataBuffer fieldLinesBuffer = new DataBuffer();
        DataBuffer prefixBuffer = new DataBuffer();

        int staticNamePos = -1;
        int dynamicNamePos = -1;
        int valuePos = -1;

        long requiredInsertCount = 0L;
        // Captured once, so entries inserted during this call sit at or above insertCount and are
        // referenced in post-base form.
        long insertCount  = encoderTable.getInsertCount();

        for (int i = 0; i < vHeaders.size(); i += 2) {
            String name = ((String) vHeaders.get(i)).toLowerCase();
            String value = (String) vHeaders.get(i + 1);

            staticNamePos = dynamicNamePos = valuePos = -1;

            // check if we have a full index in the static table
            valuePos = staticTable.indexOf(name, value);
            // An exact static match needs no dynamic state, so it leaves requiredInsertCount
            // unchanged.
            if (valuePos >= 0) {
                writeIndex(fieldLinesBuffer, true, valuePos, -1);
                continue;
            }

            // check if we have a full index in the dynamic table
            valuePos = encoderTable.indexOf(name, value);
            // Without an exact dynamic match, a static name reference is preferred, and the
            // dynamic table is searched for the name only when the static one lacks it.
            if (valuePos < 0) {

                // if we don't have a full index, check for a name index in the static and dynamic tables
                staticNamePos = staticTable.indexOfName(name);
                if (staticNamePos < 0) {
                    dynamicNamePos = encoderTable.indexOfName(name);
                }

                // add the header to the dynamic table
                if (canIndex(name, value) && encoderTable.canInsert(name, value)) {
                    // The insertion is staged as an encoder instruction, and valuePos then refers
                    // to the new entry so the field line can point at it.
                    writeLiteralField(encoderInstructionBuffer, staticNamePos, dynamicNamePos, name, value, useHuffman);
                    valuePos = encoderTable.insert(name, value);
                }

            }

            // With no full index, the value goes out as a literal after a dynamic name reference,
            // a static name reference, or a literal name, in that order of preference.
            if (valuePos < 0) {
                if (dynamicNamePos >= 0) {
                    writeIndexedNameLiteral(fieldLinesBuffer, false, dynamicNamePos, insertCount, value, useHuffman);

                    // A dynamic name reference also makes the block depend on that entry, so the
                    // largest such position is tracked.
                    if (dynamicNamePos > requiredInsertCount)
                        requiredInsertCount = dynamicNamePos;
                } else if (staticNamePos >= 0) {
                    writeIndexedNameLiteral(fieldLinesBuffer, true, staticNamePos, -1, value, useHuffman);
                } else {
                    writeLiteralName(fieldLinesBuffer, name, value, useHuffman);
                }
            } else {
                if (valuePos > requiredInsertCount)
                    requiredInsertCount = valuePos;

                writeIndex(fieldLinesBuffer, false, valuePos, insertCount);
            }
        }

        // With no dynamic references, both prefix bytes are zero: insert count 0 and delta base 0.
        if (requiredInsertCount == 0) {
            writeInteger(prefixBuffer, 0, 0, 8);
            writeInteger(prefixBuffer, 0, 0, 7);
        } else {
            long fullRange = 2 * (remoteCapacityLimit / 32);

            writeInteger(prefixBuffer, 0, (requiredInsertCount / fullRange) + 1, 8);

            // The delta base lets the decoder recover insertCount as its base. With insertCount 5
            // and required 3 it writes 2, and the decoder gets 3+2 = 5. With insertCount 3 and
            // required 5 it writes 0x80|1, and the decoder gets 5-1-1 = 3.
            if (insertCount >= requiredInsertCount) {
                writeInteger(prefixBuffer, 0, insertCount - requiredInsertCount, 7);
            } else {
                writeInteger(prefixBuffer, 0x80, requiredInsertCount - insertCount - 1, 7);
            }
        }

        // Results are appended to the caller's buffers: instructions separately, and the block as
        // prefix followed by field lines.
        encoderInstruction.write(encoderInstructionBuffer.toByteArray());
        headerblock.write(prefixBuffer.toByteArray());
        headerblock.write(fieldLinesBuffer.toByteArray());
    }

    /**
     * Appends each decoded name and value to fields as two consecutive entries. streamId is used
     * only in the Section Acknowledgement.
     */
    public void decodeHeaders(byte[] block, Vector fields, long streamId, DataBuffer decoderInstruction) {
        DataBuffer fieldLineBuffer = new DataBuffer(block);

        long requiredInsertCount = 0;
        long base = 0;

        boolean isDynamic = false;

        // decode the prefix (Required Insert Count and Delta Base)
        long encodedInsertCount = readInteger(fieldLineBuffer, 8);

        // The sign bit is peeked before readInteger consumes the byte, because the 7-bit prefix
        // masks it off.
        byte sign = (byte) ((fieldLineBuffer.getByte(fieldLineBuffer.position()) & 0x80) >> 7);
        long deltaBase = readInteger(fieldLineBuffer, 7);

        // fullRange is twice the number of 32-byte entries the local capacity holds; for example,
        // capacity 4096 gives 128 entries and fullRange 256.
        long fullRange = 2 * (capacityLimit / 32);

        if (encodedInsertCount == 0) {
            requiredInsertCount = 0;
        } else {
            if (encodedInsertCount > fullRange)
                throw new AsnException(512, "Failed to parse RequiredInsertCount");

            long maxEntries = (capacityLimit / 32);
            long currentWrapped = decoderTable.totalInserts + maxEntries;

            // Rebuilds the full count from its wrapped form. For example, with fullRange 256, 300
            // total inserts, 128 max entries and encoded 10: (428/256)*256+9 = 265.
            requiredInsertCount = (currentWrapped / fullRange) * fullRange + encodedInsertCount - 1;

            // A rebuilt count beyond the current window is moved back one fullRange. A result that
            // would fall to zero or below is reported as a parse failure.
            if (requiredInsertCount > currentWrapped) {
                if (requiredInsertCount <= fullRange)
                    throw new AsnException(512, "Failed to parse RequiredInsertCount");

                requiredInsertCount -= fullRange;
            }

            if (requiredInsertCount == 0)
                throw new AsnException(512, "Failed to parse RequiredInsertCount");
        }

        // Sign 0 puts the base above the required count and sign 1 below it; for example, required
        // 10 with sign 1 and delta 2 gives base 10-2-1 = 7.
        if (sign == 0) {
            base = requiredInsertCount + deltaBase;
        } else {
            base = requiredInsertCount - deltaBase - 1;
        }

        // process field lines
        while (fieldLineBuffer.remaining() > 0) {

            String name = "";
            String value = "";

            // Each field line is classified from its first byte without consuming it, testing
            // 1xxxxxxx, 0001xxxx, 01xxxxxx, 0000xxxx and then 001xxxxx.
            byte peek = fieldLineBuffer.getByte(fieldLineBuffer.position());

            // Indexed Field Line
            if ((peek & 0x80) == 0x80) {
                // The 0x40 bit selects the static table. A dynamic index counts back from the
                // base, so with base 7, index 0 is absolute entry 6.
                boolean staticTable = (peek & 0x40) == 0x40;
                HeaderField header = null;
                long index = readInteger(fieldLineBuffer, 6);

                if (staticTable) {
                    header = lookup(this.staticTable, index, 512);
                } else {
                    header = lookup(this.decoderTable, base - 1 - index, 512);
                    isDynamic = true;
                }

                name = header.getName();
                value = header.getValue();
            }

            // Indexed Field Line with Post-Base Index
            else if ((peek & 0xF0) == 0x10) {
                // Post-base indexes count forward from the base, so with base 7, index 0 is
                // absolute entry 7.
                long postBaseIndex = readInteger(fieldLineBuffer, 4);
                HeaderField header = lookup(this.decoderTable, base + postBaseIndex, 512);

                name = header.getName();
                value = header.getValue();
                isDynamic = true;
            }

            // Literal Field Line with Name Reference
            else if ((peek & 0xC0) == 0x40) {
                // The table bit here is 0x10 and the index uses the 4 bits below it; only the name
                // comes from the table.
                boolean staticTable = (peek & 0x10) == 0x10;

                long index = readInteger(fieldLineBuffer, 4);

                if (staticTable) {
                    name = lookup(this.staticTable, index, 512).getName();
                } else {
                    name = lookup(this.decoderTable, base - 1 - index, 512).getName();
                    isDynamic = true;
                }

                value = readString(fieldLineBuffer, 7);
            }
            // Literal Field Line with Post-Base Name Reference
            else if ((peek & 0xF0) == 0x00) {
                // The index uses a 3-bit prefix, so the 0x08 bit that writeIndexedNameLiteral sets
                // for this form falls outside it and is ignored.
                long postBaseIndex = readInteger(fieldLineBuffer, 3);
                HeaderField header = lookup(this.decoderTable, base + postBaseIndex, 512);

                name = header.getName();
                isDynamic = true;

                value = readString(fieldLineBuffer, 7);
            }
            // Literal Field Line with Literal Name
            else if ((peek & 0xE0) == 0x20) {
                // The name's Huffman flag is 0x08, just above its 3-bit length prefix inside the
                // 001 pattern byte.
                name = readString(fieldLineBuffer, 3);
                value = readString(fieldLineBuffer, 7);
            } else {
                throw new AsnException(514, "Invalid field line representation: " + peek);
            }

            fields.add(name);
            fields.add(value);
        }

        // An acknowledgement is written for every block with a nonzero required count.
        if (isDynamic && requiredInsertCount > 0) {
            // An acknowledgement also requires at least one dynamic reference. It is the stream id
            // in a 7-bit prefix with the 0x80 bit set.
            writeInteger(decoderInstruction, 0x80, streamId, 7);
            logWriter.log(3, "[Decoder Instruction]: Section Acknowledgement", "Info");
        }
    }

    /**
     * True sets the limits used when decoding; false sets the peer's limits used when encoding.
     */
    public void setLimits(boolean localLimit, long maxCapacity, long blockedStreamLimit) {
        if (localLimit) {
            this.capacityLimit = maxCapacity;
            this.blockedStreamsLimit = blockedStreamLimit;
        } else {
            this.remoteCapacityLimit = maxCapacity;
            this.remoteBlockedStreamsLimit = blockedStreamLimit;
        }
    }

    /**
     * Applies the encoder instructions received from the peer to the decoder's dynamic table
     * and, when entries were inserted, writes an Insert Count Increment decoder instruction.
     */
    public void processEncoderInstructions(VarIntBuffer data, DataBuffer decoderInstructions) {
        long prevInsertCount = decoderTable.getInsertCount();

        // Classifies each instruction by its first byte: 001 sets capacity, 1 inserts with a name
        // reference, 01 inserts with a literal name, and 000 duplicates.
        while (data.remaining() > 0) {
            byte peek = data.getByte(data.position());

            if ((peek & 0xE0) == 0x20) {
                // SET DYNAMIC TABLE CAPACITY
                long value = readInteger(data, 5);

                // A limit of 0 disables this check, so any capacity is accepted until
                // setLimits(true, ...) sets one.
                if (value > capacityLimit && capacityLimit > 0) {
                    throw new AsnException(513, "Dynamic Table Capacity(" + value + ") exceeds the Max Table Capacity(" + capacityLimit + ")");
                }

                logWriter.log(3, "[Encoder Instruction]: Set Dynamic Table Capacity: " + decoderTable.getCapacity() + " -> " + value, "Info");

                decoderTable.setCapacity(value);
            } else if ((peek & 0x80) == 0x80) {
                // INSERT WITH NAME REFERENCE
                String name;
                String value;

                boolean staticTable = (peek & 0x40) == 0x40;
                long nameIndex = readInteger(data, 6);

                if (staticTable) {
                    name = lookup(this.staticTable, nameIndex, 513).getName();
                } else {
                    // Encoder-instruction indexes are relative to the insert count: with 4
                    // inserts, index 0 is absolute entry 3, the newest.
                    name = lookup(decoderTable, decoderTable.getInsertCount() - 1 - nameIndex, 513).getName();
                }

                value = readString(data, 7);

                decoderTable.insert(name, value);

                logWriter.log(3, "[Encoder Instruction]: Insert With Name Reference: " + name + ":" + value, "Info");
            } else if ((peek & 0xC0) == 0x40) {
                // INSERT WITH LITERAL NAME
                String name;
                String value;

                name = readString(data, 5);
                value = readString(data, 7);

                decoderTable.insert(name, value);

                logWriter.log(3, "[Encoder Instruction]: Insert With Literal Name: " + name + ":" + value, "Info");
            } else if ((peek & 0xE0) == 0x00) {
                // DUPLICATE
                long index = readInteger(data, 5);

                // Finds an existing entry by the same relative index and inserts a copy as the
                // newest entry.
                HeaderField header = lookup(decoderTable, decoderTable.getInsertCount() - 1 - index, 513);
                decoderTable.insert(header.getName(), header.getValue());

                logWriter.log(3, "[Encoder Instruction]: Duplicate: " + header.getName() + ":" + header.getValue(), "Info");
            } else {
                // UNKNOWN
                throw new AsnException(513, "Unknown Encoder instruction: " + peek);
            }
        }

        // remove decoded data from the buffer
        data.removeRange(0, data.position());
        // Consumed bytes are removed and the position reset, so the next call starts at the next
        // unread data.
        data.rewind();

        // The buffer is cleared, so the caller must take any earlier content before this call.
        decoderInstructions.clear();

        // Write an Insert Count Increment Decoder Instruction
        if (decoderTable.getInsertCount() > prevInsertCount) {
            // Counts only entries added during this call; going from 3 to 5 inserts writes the
            // single byte 0x02.
            long diff = decoderTable.getInsertCount() - prevInsertCount;

            writeInteger(decoderInstructions, 0x00, diff, 6);
            logWriter.log(3, "[Decoder Instruction]: Insert Count Increment: " + diff, "Info");
        }
    }

    public void discardInstructions(VarIntBuffer data) {

    }

    private boolean canIndex(String name, String value) {
        return false;
    }

    /**
     * Turns a negative, oversize or absent index into an AsnException carrying the caller's code:
     * 512 for blocks and 513 for instructions.
     */
    private static HeaderField lookup(HeaderTable table, long index, int errorCode) {
        HeaderField header = null;
        if (index >= 0 && index <= Integer.MAX_VALUE) {
            try {
                header = table.get((int) index);
            } catch (IndexOutOfBoundsException e) {
                header = null;
            }
        }
        if (header == null)
            throw new AsnException(errorCode, "Invalid table index: " + index);
        return header;
    }

    private void writeLiteralField(DataBuffer instructionBuffer, int staticNamePos, int dynamicNamePos, String name, String value, boolean useHuffman) {
        // With no name position, the 0x40 bit marks a literal-name insert and the name's Huffman
        // flag sits at 0x20, above its 5-bit length.
        if (staticNamePos < 0 && dynamicNamePos < 0) {
            // Insert With Literal Name
            byte[] nameEncoded = encodeString(name, 5, useHuffman);
            nameEncoded[0] |= 0x40;

            instructionBuffer.write(nameEncoded);
            instructionBuffer.write(encodeString(value, 7, useHuffman));
        } else {
            // Insert With Name Reference
            byte prefix = (byte) 0x80;

            if (staticNamePos >= 0)
                prefix |= 0x40;

            // Otherwise 0x80 marks a name reference, 0x40 selects the static table, and the
            // position uses a 6-bit prefix.
            writeInteger(instructionBuffer, prefix, (staticNamePos >= 0) ? staticNamePos : dynamicNamePos, 6);
            instructionBuffer.write(encodeString(value, 7, useHuffman));
        }
    }

    private void writeIndex(DataBuffer fieldLineBuffer, boolean staticTable, int index, long insertCount) {
        // Static entries, and dynamic ones below insertCount, use the 0x80 indexed form. Later
        // dynamic entries use the 0x10 post-base form; for example, index 6 with insertCount 5
        // writes 1.
        if (staticTable || index < insertCount) {
            // Indexed Field Line
            byte prefix = (byte) 0x80;

            if (staticTable)
                prefix |= 0x40;

            writeInteger(fieldLineBuffer, prefix, index, 6);
        } else {
            // Indexed Field Line with Post-Base Index
            byte prefix = (byte) 0x10;

            writeInteger(fieldLineBuffer, prefix, index - insertCount, 4);
        }
    }

    private void writeIndexedNameLiteral(DataBuffer fieldLineBuffer, boolean staticTable, int index, long insertCount, String value, boolean useHuffman) {
        if (staticTable || index < insertCount) {
            // Literal Field Line with Name Reference
            byte prefix = (byte) 0x40;

            if (staticTable)
                prefix |= 0x10;

            writeInteger(fieldLineBuffer, prefix, index, 4);
        } else {
            // Literal Field Line with Post-Base Name Reference
            byte prefix = 0x08;

            // As in writeIndex, other dynamic entries are written relative to insertCount. This
            // post-base form carries the 0x08 bit and a 3-bit index, and is always followed by the
            // value string.
            writeInteger(fieldLineBuffer, prefix, index - insertCount, 3);
        }
        fieldLineBuffer.write(encodeString(value, 7, useHuffman));
    }

    private void writeLiteralName(DataBuffer fieldLineBuffer, String name, String value, boolean useHuffman) {
        // Literal Field Line with Literal Name
        byte[] nameEncoded = encodeString(name, 3, useHuffman);
        // 0x20 marks the literal-name form; encodeString has already placed any Huffman flag at
        // 0x08.
        nameEncoded[0] |= 0x20;

        fieldLineBuffer.write(nameEncoded);
        fieldLineBuffer.write(encodeString(value, 7, useHuffman));
    }

    /**
     * Writes the length in an n-bit prefix, setting bit 1 << n when the bytes are Huffman coded,
     * then writes the bytes.
     */
    private byte[] encodeString(String value, int n, boolean useHuffman) {
        DataBuffer buffer = new DataBuffer();

        if (useHuffman) {
            byte[] encoded = Huffman.encode(value);
            int mask = 1 << n;

            writeInteger(buffer, mask, encoded.length, n);
            buffer.write(encoded, 0, encoded.length);
        } else {
            writeInteger(buffer, 0, value.length(), n);
            buffer.write(EncodingUtil.toBytes(value));
        }

        return buffer.toByteArray();
    }

    private String readString(DataBuffer fieldLineBuffer, int n) {
        String str;

        int peek = fieldLineBuffer.getByte(fieldLineBuffer.position());
        // Reads the Huffman flag just above the n-bit length before readInteger consumes the byte.
        boolean huffman = (peek & (1 << n)) != 0;

        long length = readInteger(fieldLineBuffer, n);

        // Checking against the remaining bytes keeps a bad length from reading past the data.
        if (length < 0 || length > fieldLineBuffer.remaining())
            throw new AsnException(512, "Invalid string length: " + length);

        byte[] data = fieldLineBuffer.readBytes((int) length);

        if (huffman)
            str = Huffman.decode(data);
        else
            str = EncodingUtil.fromBytes(data);

        return str;
    }

    /**
     * Values below 2^n-1 fit in the prefix. Larger ones fill it and continue in 7-bit groups, low
     * group first, with 0x80 on all but the last. For example, 1337 with n = 5 writes 31, then
     * 1306 as 0x9A (26+128) and 0x0A.
     */
    private static void writeInteger(DataBuffer buffer, int prefix, long value, int n) {
        int mask = ((1 << n) - 1);
        int index = buffer.position();
        byte octet;

        if (value < mask) {
            octet = (byte) (value & 0xFF);

            buffer.writeByte(octet);
        } else {
            buffer.writeByte((byte) (mask & 0xFF));
            value -= mask;
            while (value >= 0x80) {
                octet = (byte) ((value % 0x80) + 0x80);
                buffer.writeByte(octet);
                value = value / 0x80;
            }

            buffer.writeByte((byte) (value & 0xFF));
        }

        // The flags are ORed into the first byte afterwards, so callers pass them above the n-bit
        // field.
        buffer.setByte(index, (byte) (buffer.getByte(index) | prefix));
    }

    private static long readInteger(DataBuffer fieldLineBuffer, int n) {
        int mask = ((1 << n) - 1);
        // Bits above the prefix belong to flags and are masked off. A full prefix means
        // continuation bytes follow, each adding 7 bits at the next shift.
        long value = fieldLineBuffer.readByte() & 0xFF & mask;

        if (value < mask) {
            return value;
        } else {
            long shift = 0;

            while (true) {
                // Allows at most nine continuation bytes (shifts 0 to 56) before reporting the
                // value as too large.
                if (shift > 56)
                    throw new AsnException(512, "Integer value too large");

                int readValue = fieldLineBuffer.readByte() & 0xFF;
                value += ((readValue & 127) * (1L << shift));
                shift += 7;

                if ((readValue & 0x80) != 0x80)
                    break;
            }
        }

        return value;
    }
}
