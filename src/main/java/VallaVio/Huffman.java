package VallaVio;

import java.io.ByteArrayOutputStream;

/**
 * The Huffman code of HPACK (RFC 7541 Appendix B). The code is canonical, so the code lengths of
 * the 256 octets and EOS give every code: within one length, codes follow the symbol order.
 */
class Huffman {
    private static final int EOS = 256;
    /**
     * Indexed by symbol: 0 to 255 are the octets and 256 is EOS.
     */
    private static final int[] LENGTHS = {
        13, 23, 28, 28, 28, 28, 28, 28, 28, 24, 30, 28, 28, 30, 28, 28, 28, 28, 28, 28, 28, 28, 30, 28, 28, 28, 28, 28, 28, 28, 28, 28,
        6, 10, 10, 12, 13, 6, 8, 11, 10, 10, 8, 11, 8, 6, 6, 6, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 7, 8, 15, 6, 12, 10,
        13, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 7, 8, 13, 19, 13, 14, 6,
        15, 5, 6, 5, 6, 5, 6, 6, 6, 5, 7, 7, 6, 6, 6, 5, 6, 7, 6, 5, 5, 6, 7, 7, 7, 7, 7, 15, 11, 14, 13, 28,
        20, 22, 20, 20, 22, 22, 22, 23, 22, 23, 23, 23, 23, 23, 24, 23, 24, 24, 22, 23, 24, 23, 23, 23, 23, 21, 22, 23, 22, 23, 23, 24,
        22, 21, 20, 22, 22, 23, 23, 21, 23, 22, 22, 24, 21, 22, 23, 23, 21, 21, 22, 21, 23, 22, 23, 23, 20, 22, 22, 22, 23, 22, 22, 23,
        26, 26, 20, 19, 22, 23, 22, 25, 26, 26, 26, 27, 27, 26, 24, 25, 19, 21, 26, 27, 27, 26, 27, 24, 21, 21, 26, 26, 28, 27, 27, 27,
        20, 24, 20, 21, 22, 21, 21, 23, 22, 22, 25, 25, 24, 24, 26, 23, 26, 27, 26, 26, 27, 27, 27, 27, 27, 28, 27, 27, 27, 27, 27, 26,
        30
    };
    private static final int MAX_LENGTH = 30;
    private static final int[] CODES = new int[257];
    /** Per length: the first code, how many codes, and where they start in SYMBOLS. */
    private static final int[] FIRST = new int[MAX_LENGTH + 1];
    private static final int[] COUNT = new int[MAX_LENGTH + 1];
    private static final int[] OFFSET = new int[MAX_LENGTH + 1];
    /** The symbols ordered by code length, then by symbol. */
    private static final int[] SYMBOLS = new int[257];

    static {
        int code = 0, n = 0;
        // Within one length, codes count up in symbol order. For example, two symbols of length 2
        // get 00 and 01, and length 3 then starts at 100.
        for (int length = 1; length <= MAX_LENGTH; length++) {
            FIRST[length] = code;
            OFFSET[length] = n;
            for (int symbol = 0; symbol <= EOS; symbol++) {
                if (LENGTHS[symbol] != length) continue;
                CODES[symbol] = code++;
                SYMBOLS[n++] = symbol;
                COUNT[length]++;
            }
            // The shift makes the next length start one bit longer, right after the last code of
            // this length.
            code <<= 1;
        }
    }

    /**
     * Codes the octets of the text most significant bit first and pads the last byte with 1-bits.
     */
    static byte[] encode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the low count bits are still pending. Higher bits were already written and drop off
        // as bits shifts, and write keeps only the low 8 bits of its int.
        long bits = 0;
        int count = 0;
        for (byte b : EncodingUtil.toBytes(text)) {
            int symbol = b & 0xFF;
            bits = (bits << LENGTHS[symbol]) | CODES[symbol];
            count += LENGTHS[symbol];
            while (count >= 8) {
                count -= 8;
                out.write((int) (bits >>> count));
            }
        }
        if (count > 0) {
            // Pads with 1-bits, the start of EOS. With 3 bits pending, 0xFF >> 3 = 0x1F supplies
            // the five 1-bits.
            out.write((int) ((bits << (8 - count)) | (0xFF >> count)));
        }
        return out.toByteArray();
    }

    /**
     * Decodes a Huffman-coded string; EOS, or a padding longer than 7 bits or not all 1-bits, is
     * an error.
     */
    static String decode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int code = 0, length = 0;
        for (byte b : data) {
            for (int bit = 7; bit >= 0; bit--) {
                // Bits are read most significant first, in the order encode writes them.
                code = (code << 1) | ((b >> bit) & 1);
                length++;
                // A code of length L is a symbol when it lies in [FIRST[L], FIRST[L] + COUNT[L]).
                // No code is a prefix of another, so the first match is right.
                int k = code - FIRST[length];
                if (k < 0 || k >= COUNT[length]) continue;
                int symbol = SYMBOLS[OFFSET[length] + k];
                // RFC 7541 5.2 makes EOS inside a string a decoding error.
                if (symbol == EOS) {
                    throw new AsnException(512, "Huffman string holds EOS");
                }
                out.write(symbol);
                code = 0;
                length = 0;
            }
        }
        // The leftover bits must be fewer than 8 and all 1s. Empty input passes, because length 0
        // gives code 0 == (1 << 0) - 1.
        if (length > 7 || code != (1 << length) - 1) {
            throw new AsnException(512, "Invalid Huffman padding");
        }
        return EncodingUtil.fromBytes(out.toByteArray());
    }
}
