package VallaVio;

import java.nio.charset.StandardCharsets;

/**
 * Converts between text and octets one byte per character (ISO-8859-1), so any octet string
 * round-trips.
 */
class EncodingUtil {
    /**
     * Characters above U+00FF have no byte here and become ?, so only octet text round-trips.
     */
    static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static String fromBytes(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }
}
