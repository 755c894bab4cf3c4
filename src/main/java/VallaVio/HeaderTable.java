/*
 * Keeps QPACK header entries addressed by absolute index. The static table is filled once from
 * name/value pairs. A dynamic table grows through insert and drops its oldest entries to stay
 * within capacity. The counters dropped and totalInserts let indexOf, indexOfName and get convert
 * between list positions and absolute indexes. A dynamic table starts with capacity 0, so
 * setCapacity must raise it before insert accepts any entry.
 */
package VallaVio;

import java.util.ArrayList;

/**
 * A QPACK table: the static table of RFC 9204 Appendix A, or a dynamic table (RFC 9204 3.2) whose
 * entries keep absolute indexes and whose oldest entries are evicted to stay within its capacity.
 */
class HeaderTable {
    /**
     * Flat name, value pairs; the constructor reads them two at a time, so entry k is elements 2k
     * and 2k+1 and has index k.
     */
    private static final String[] STATIC_ENTRIES = {
        ":authority", "", ":path", "/", "age", "0", "content-disposition", "", "content-length", "0",
        "cookie", "", "date", "", "etag", "", "if-modified-since", "", "if-none-match", "",
        "last-modified", "", "link", "", "location", "", "referer", "", "set-cookie", "",
        ":method", "CONNECT", ":method", "DELETE", ":method", "GET", ":method", "HEAD",
        ":method", "OPTIONS", ":method", "POST", ":method", "PUT", ":scheme", "http", ":scheme", "https",
        ":status", "103", ":status", "200", ":status", "304", ":status", "404", ":status", "503",
        "accept", "*/*", "accept", "application/dns-message", "accept-encoding", "gzip, deflate, br",
        "accept-ranges", "bytes", "access-control-allow-headers", "cache-control",
        "access-control-allow-headers", "content-type", "access-control-allow-origin", "*",
        "cache-control", "max-age=0", "cache-control", "max-age=2592000", "cache-control", "max-age=604800",
        "cache-control", "no-cache", "cache-control", "no-store", "cache-control", "public, max-age=31536000",
        "content-encoding", "br", "content-encoding", "gzip", "content-type", "application/dns-message",
        "content-type", "application/javascript", "content-type", "application/json",
        "content-type", "application/x-www-form-urlencoded", "content-type", "image/gif",
        "content-type", "image/jpeg", "content-type", "image/png", "content-type", "text/css",
        "content-type", "text/html; charset=utf-8", "content-type", "text/plain",
        "content-type", "text/plain;charset=utf-8", "range", "bytes=0-",
        "strict-transport-security", "max-age=31536000",
        "strict-transport-security", "max-age=31536000; includesubdomains",
        "strict-transport-security", "max-age=31536000; includesubdomains; preload",
        "vary", "accept-encoding", "vary", "origin", "x-content-type-options", "nosniff",
        "x-xss-protection", "1; mode=block", ":status", "100", ":status", "204", ":status", "206",
        ":status", "302", ":status", "400", ":status", "403", ":status", "421", ":status", "425",
        ":status", "500", "accept-language", "", "access-control-allow-credentials", "FALSE",
        "access-control-allow-credentials", "TRUE", "access-control-allow-headers", "*",
        "access-control-allow-methods", "get", "access-control-allow-methods", "get, post, options",
        "access-control-allow-methods", "options", "access-control-expose-headers", "content-length",
        "access-control-request-headers", "content-type", "access-control-request-method", "get",
        "access-control-request-method", "post", "alt-svc", "clear", "authorization", "",
        "content-security-policy", "script-src 'none'; object-src 'none'; base-uri 'none'",
        "early-data", "1", "expect-ct", "", "forwarded", "", "if-range", "", "origin", "",
        "purpose", "prefetch", "server", "", "timing-allow-origin", "*", "upgrade-insecure-requests", "1",
        "user-agent", "", "x-forwarded-for", "", "x-frame-options", "deny", "x-frame-options", "sameorigin"
    };

    private ArrayList<HeaderField> entries = new ArrayList<HeaderField>();
    /** Entries ever inserted into a dynamic table. */
    long totalInserts = 0;
    /** Entries evicted; the absolute index of entries.get(i) is dropped + i. */
    private long dropped = 0;
    /**
     * The most that used, the summed size of the current entries, may reach.
     */
    private long capacity = 0;
    private long used = 0;

    public HeaderTable(boolean dynamic) {
        if (!dynamic) {
            for (int i = 0; i < STATIC_ENTRIES.length; i += 2) {
                entries.add(new HeaderField(STATIC_ENTRIES[i], STATIC_ENTRIES[i + 1]));
            }
        }
    }

    /**
     * The size of an entry is the byte lengths of name and value plus 32; name age with value 0
     * gives 3 + 1 + 32 = 36 when each character is one byte.
     */
    private static long sizeOf(String name, String value) {
        return EncodingUtil.toBytes(name).length + EncodingUtil.toBytes(value).length + 32;
    }

    public int indexOf(String name, String value) {
        for (int i = 0; i < entries.size(); i++) {
            HeaderField field = entries.get(i);
            // The scan runs oldest first, so among duplicates the lowest absolute index wins.
            if (field.getName().equals(name) && field.getValue().equals(value)) return (int) dropped + i;
        }
        return -1;
    }

    public int indexOfName(String name) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getName().equals(name)) return (int) dropped + i;
        }
        return -1;
    }

    public boolean canInsert(String name, String value) {
        // Compares with the whole capacity rather than the free space, since insert evicts to make
        // room.
        return sizeOf(name, value) <= capacity;
    }

    /**
     * Evicts the oldest entries until the new one fits, appends it and returns its absolute index.
     */
    public int insert(String name, String value) {
        long size = sizeOf(name, value);
        // An entry bigger than the capacity could not fit even in an empty table, so it is refused
        // before anything is evicted.
        if (size > capacity) {
            throw new AsnException(513, "Entry of size " + size + " exceeds the table capacity " + capacity);
        }
        // With capacity 100, used 80 from two entries of 40, and a new entry of 36, the limit is
        // 64: one 40 goes, used becomes 40, then 76.
        evict(capacity - size);
        entries.add(new HeaderField(name, value));
        used += size;
        // Each insert appends one entry and each eviction adds one to dropped, so the returned
        // index always equals dropped plus the new entry's list position.
        return (int) totalInserts++;
    }

    private void evict(long limit) {
        while (used > limit) {
            HeaderField oldest = entries.remove(0);
            used -= sizeOf(oldest.getName(), oldest.getValue());
            dropped++;
        }
    }

    public long getInsertCount() {
        return totalInserts;
    }

    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
        // Lowering the capacity evicts at once; a capacity of 0 empties the table.
        evict(capacity);
    }

    /**
     * The entry at an absolute index, or null when it was evicted or never inserted.
     */
    public HeaderField get(int index) {
        // A negative offset means the entry was evicted; an offset past the end means it was not
        // inserted yet.
        long offset = index - dropped;
        return offset < 0 || offset >= entries.size() ? null : entries.get((int) offset);
    }
}
