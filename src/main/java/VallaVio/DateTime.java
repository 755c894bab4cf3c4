package VallaVio;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A point in time read from the date texts the server and callers use, formatted with .NET-style
 * patterns ("zzz" is the offset, as +00:00).
 */
public class DateTime {
    /**
     * Matches M/d/yyyy or d/M/yyyy with an optional time after a space or T; the seconds may be
     * left out.
     */
    private static final Pattern SLASHED = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{4})(?:[ T](\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");
    /**
     * The /Date(ms)/ form; an offset suffix is matched but not applied, and the instant is read as
     * UTC.
     */
    private static final Pattern MS_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");
    private ZonedDateTime value;

    private DateTime(ZonedDateTime value) {
        this.value = value;
    }

    /**
     * Reads M/d/yyyy (d/M/yyyy with dayFirst), with an optional H:mm[:ss], or an ISO text. A time
     * without an offset is UTC when utc is set, else local.
     */
    public static DateTime parse(String text, boolean dayFirst, boolean utc) throws AdapterException {
        Matcher m = SLASHED.matcher(StringUtil.normalize(text));
        if (!m.matches()) return parseIso(text, utc);
        // dayFirst swaps which group is the month: 03/04/2024 is 3 April with dayFirst, and 4
        // March without.
        int first = Integer.parseInt(m.group(1)), second = Integer.parseInt(m.group(2));
        try {
            LocalDateTime local = LocalDate.of(Integer.parseInt(m.group(3)), dayFirst ? second : first, dayFirst ? first : second)
                    .atTime(m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                            m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
            return new DateTime(local.atZone(zone(utc)));
        } catch (java.time.DateTimeException e) {
            throw invalid(text);
        }
    }

    /**
     * Reads yyyy-MM-dd, an ISO date-time with or without offset, HH:mm:ss (on 1970-01-01), or
     * /Date(milliseconds)/.
     */
    public static DateTime parseIso(String text, boolean utc) throws AdapterException {
        String s = StringUtil.normalize(text);
        Matcher m = MS_DATE.matcher(s);
        if (m.matches()) {
            return new DateTime(Instant.ofEpochMilli(Long.parseLong(m.group(1))).atZone(ZoneOffset.UTC));
        }
        try {
            // Length 10 means a bare date such as 2024-03-04, taken at midnight in the chosen
            // zone.
            if (s.length() == 10) return new DateTime(LocalDate.parse(s).atStartOfDay(zone(utc)));
            // No dash means a bare time such as 13:05:00, placed on 1970-01-01.
            if (s.indexOf('-') < 0) return new DateTime(LocalTime.parse(s).atDate(LocalDate.of(1970, 1, 1)).atZone(zone(utc)));
            try {
                // With an offset, the text's own offset is kept and utc is ignored.
                return new DateTime(OffsetDateTime.parse(s).toZonedDateTime());
            } catch (DateTimeParseException e) {
                // Without an offset, a space separator is turned into T before parsing.
                return new DateTime(LocalDateTime.parse(s.replace(' ', 'T')).atZone(zone(utc)));
            }
        } catch (DateTimeParseException e) {
            throw invalid(text);
        }
    }

    private static ZoneId zone(boolean utc) {
        return utc ? ZoneOffset.UTC : ZoneId.systemDefault();
    }

    private static AdapterException invalid(String text) {
        // Code 500, quoting the text as given rather than normalized.
        return ErrorFactory.createFormatted("500", "Invalid date [{0}].", new String[] { text });
    }

    /** Milliseconds since 1970-01-01T00:00:00Z. */
    public long getMillis() {
        return value.toInstant().toEpochMilli();
    }

    /**
     * Formats with a .NET-style pattern: yyyy, MM, dd, HH, mm, ss, quoted literals, and zzz for
     * the offset.
     */
    public String format(String pattern) {
        // zzz becomes xxx, giving offsets such as +00:00; the other letters follow java.time.
        return DateTimeFormatter.ofPattern(pattern.replace("zzz", "xxx")).format(value);
    }
}
