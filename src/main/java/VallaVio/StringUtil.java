package VallaVio;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * Null-safe text helpers.
 */
public class StringUtil {
    /** v, unless it is null or empty. */
    public static String valueOrDefault(String v, String d) {
        // An empty string also falls back to d, unlike in defaultString.
        return isEmpty(v) ? d : v;
    }

    /** v, unless it is null. */
    public static String defaultString(String v, String d) {
        return v == null ? d : v;
    }

    public static String nullToDefault(String v, String d) {
        return defaultString(v, d);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    /** Equal ignoring case; null equals only null. */
    public static boolean equalsIgnoreCase(String a, String b) {
        // Null matches only null; a non-null a against a null b gives false.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean sameText(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean textEquals(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    /** Whether item is one of the comma-separated entries of list, trimmed and ignoring case. */
    public static boolean containsItem(String list, String item) {
        // A null or empty list gives false, and a null item never matches.
        for (String entry : split(list, ",")) {
            if (entry.trim().equalsIgnoreCase(item)) return true;
        }
        return false;
    }

    /** true, 1, yes and on are true; false, 0, no and off are false; anything else is d. */
    public static boolean toBoolean(String s, boolean d) {
        if (s == null) return d;
        // Trimmed and lowercased first, so " YES " is true.
        switch (s.trim().toLowerCase()) {
            case "true": case "1": case "yes": case "on":
                return true;
            case "false": case "0": case "no": case "off":
                return false;
            default:
                return d;
        }
    }

    public static String asString(Object o) {
        return o == null ? null : o.toString();
    }

    /** Splits at each literal delimiter, keeping empty parts; null or "" gives no parts. */
    public static String[] split(String s, String delim) {
        if (isEmpty(s)) return new String[0];
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0, at;
        // Empty parts are kept: "a,,b" gives "a", "", "b", and a trailing delimiter gives a
        // trailing "".
        while ((at = s.indexOf(delim, start)) >= 0) {
            parts.add(s.substring(start, at));
            start = at + delim.length();
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }

    public static int toInt(String s, int d) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return d;
        }
    }

    public static int parseIntOrDefault(String s, int d) {
        return toInt(s, d);
    }

    public static String fromInt(int i) {
        return String.valueOf(i);
    }

    /** Replaces every literal occurrence of find. */
    public static String replace(String s, String find, String with) {
        return s == null ? null : s.replace(find, with);
    }

    /** UTF-8 URL encoding; form encoding writes spaces as "+", else as "%20". */
    public static String urlEncode(String s, boolean form) {
        // URLEncoder writes a space as "+" and a literal plus as "%2B", so the replace touches
        // only spaces. For example, "a b+c" gives "a+b%2Bc" in form mode and "a%20b%2Bc"
        // otherwise.
        String encoded = URLEncoder.encode(s, StandardCharsets.UTF_8);
        return form ? encoded : encoded.replace("+", "%20");
    }

    /** Trimmed; null gives "". */
    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    /** Runs of white space become one space, trimmed; null gives "". */
    public static String sanitize(String s) {
        // For example, "  a \t b " gives "a b".
        return s == null ? "" : s.trim().replaceAll("\\s+", " ");
    }

    public static String toText(String s) {
        return sanitize(s);
    }

    public static Vector<String> toVector(String[] items) {
        // The array is copied into a new Vector, so later changes to the array do not reach it.
        return new Vector<String>(Arrays.asList(items));
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        // A null s or prefix gives false, and so does a prefix longer than s.
        return s != null && prefix != null && s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    /**
     * Records in the parameters where a server error's parts are found: each family of paths under
     * "Error<part>Path#", and the format of the error body under "ErrorFormat".
     */
    public static void setErrorPaths(MessageMap params, String[] codePaths, String[] messagePaths, String[] severityPaths,
            String[] detailPaths, String[] sourcePaths, String[] helpPaths, String[] payloadPaths, String format) {
        // parts and paths are matched by index, so the two arrays must stay in the same order.
        String[] parts = { "Code", "Message", "Severity", "Detail", "Source", "Help", "Payload" };
        String[][] paths = { codePaths, messagePaths, severityPaths, detailPaths, sourcePaths, helpPaths, payloadPaths };
        for (int i = 0; i < parts.length; i++) {
            // A null array is skipped. Each path of a part goes under one name, for example
            // "ErrorCodePath#".
            for (int j = 0; paths[i] != null && j < paths[i].length; j++) {
                params.set("Error" + parts[i] + "Path#", paths[i][j]);
            }
        }
        // The format is set once, after all the paths.
        params.set("ErrorFormat", format);
    }
}
