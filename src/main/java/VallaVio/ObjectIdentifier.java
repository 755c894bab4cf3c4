package VallaVio;

/**
 * ASN.1 OBJECT IDENTIFIER that holds its arcs as a dotted decimal string.
 */
class ObjectIdentifier extends AsnElement {
    /**
     * A  string with numbers separated by periods (e.g.: "1.4.5.12871.6.77")
     */
    String oid;

    /**
     * Create an unitialized ObjectIdentifier.
     */
    public ObjectIdentifier() {
        // universal tag number of OBJECT IDENTIFIER
        tag = 6;
    }

    @Override
    public void encode(DerOutput out) throws AsnException {
        out.writeObjectIdentifier(oid, tag);
    }

    /**
     * Decode the OBJECT IDENTIFIER from the content data
     */
    @Override
    protected void decode() {
        int[] id = decodeSubIdentifiers();
        oid = toDottedString(id);
    }

    /**
     * Get OID arcs from Content data
     */
    private int[] decodeSubIdentifiers() throws AsnException {
        int subId; // subidentifier
        int value;
        int maxObjId = 255;
        // Index 0 is reserved for the first arc, so at most 253 subidentifiers fit.
        int[] objId = new int[maxObjId];

        int pos = 0;
        int objcount;

        if (contentLength == 0) {
            throw new AsnException(446, "Error decoding.");
        }
        // decode the subidentifiers, starting at objId[1]
        objcount = 0;
        int len = contentLength;
        while (len > 0) {
            // each subidentifier is base-128; a set high bit means more bytes follow
            subId = 0;
            do {

                // A content that ends on a byte with the continuation bit set reads past
                // contentLength.
                value = content[pos++] &  0x00FF;
                // reject subidentifiers that would not fit in 32 bits
                if ((subId & 0xFE000000) != 0) {
                    throw new AsnException(446, "Error decoding: subidentifier too loong.");
                }
                subId = (subId << 7) + (value & ~0x80);
                --len;
            } while ((value & 0x80) != 0);

            if (objcount + 1 >= maxObjId) {
                throw new AsnException(446, "Error decoding: MaxObjID value (" + (maxObjId) + ") has been reached.");
            }
            objId[++objcount] = subId;
        }
        //fit OBJ_ID size:
        int[] newId = new int[objcount + 1];
        System.arraycopy(objId, 0, newId, 0, objcount + 1);
        objId = newId;
        // The first subidentifier holds two arcs as X*40+Y; for example, 43 gives 1.3. Values of
        // 80 or more belong to arc 2, whose second arc may be 40 or more.
        int firstId = objId[1];
        objId[0] = firstId >= 80 ? 2 : firstId / 40;
        objId[1] = firstId >= 80 ? firstId - 80 : firstId % 40;
        return objId;
    }

    /**
     * Get the close to readable string representation of the OID
     *
     * @param objId  OID from Context datas
     * @return the close to readable string
     */
    private static String toDottedString(int[] objId) {
        StringBuffer result = new StringBuffer();

        int len = objId.length;
        for (int i = 0; i < len; i++) {
            // The mask prints each arc as an unsigned 32-bit value.
            result.append(0xFFFFFFFFL & objId[i]);
            if (i < len - 1) {
                result.append('.');
            }
        }
        return result.toString();
    }
}
