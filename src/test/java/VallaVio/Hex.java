package VallaVio;

import java.util.HexFormat;

/**
 * Hex text to bytes and back, for test vectors.
 */
class Hex {
    /**
     * Spaces may group the digits in a vector; they are removed before parsing, and any other
     * non-hex character makes the parse throw.
     */
    static byte[] bytes(String hex) {
        return HexFormat.of().parseHex(hex.replace(" ", ""));
    }

    static String of(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
