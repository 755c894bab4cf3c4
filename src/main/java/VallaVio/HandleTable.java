/*
 * Gives out HandleEntry objects keyed by long ids for one owner. An id packs a running counter
 * above two flag bits, and createEntry refuses an id once the entries sharing its low two bits
 * reach the limit those bits select, with the owner's initiator role deciding which limit applies.
 * Released and cleared ids are recorded for isFree, and nextId never hands them out again because
 * the counter only grows.
 */
package VallaVio;

import java.util.Hashtable;
import java.util.Vector;

class HandleTable {
    private Hashtable entries = new Hashtable();
    private long counter = 0L;
    private Owner owner = null;
    /**
     * Gets an id on every release and for every key at clear, with no duplicate check; only isFree
     * reads it.
     */
    private Vector freeIds = new Vector();
    /**
     * All four limits start at 0, and a slot count of 0 is not below 0, so createEntry returns
     * null for every id until the matching limit is raised.
     */
    private long limit0 = 0L;
    private long limit1 = 0L;
    private long limit2 = 0L;
    private long limit3 = 0L;

    public HandleTable(Owner owner) {
        this.owner = owner;
    }

    public HandleEntry allocate(boolean flag1, boolean flag2) {
        // The counter advances even when createEntry refuses the id, so that id is skipped.
        return createEntry(nextId(flag1, flag2));
    }

    public HandleEntry createEntry(long id) {
        if (!isAllowed(id)) return null;
        HandleEntry entry = new HandleEntry(owner, id);
        CollectionUtil.put(entries, Long.valueOf(id), entry);
        return entry;
    }

    public HandleEntry getEntry(long id) {
        return (HandleEntry) CollectionUtil.get(entries, Long.valueOf(id));
    }

    public Vector values() {
        Vector vector = new Vector();
        Enumerator enumerator = CollectionUtil.keys(entries);

        while (enumerator.hasNext()) {
            vector.add(CollectionUtil.get(entries, enumerator.next()));
        }

        return vector;
    }

    public void release(long id) {
        entries.remove(Long.valueOf(id));
        freeIds.add(Long.valueOf(id));
    }

    public void clear() {
        Enumerator enumerator = CollectionUtil.keys(entries);

        while (enumerator.hasNext()) {
            freeIds.add(enumerator.next());
        }

        entries.clear();
    }

    public boolean isFree(long id) {
        for (int i = 0; i < freeIds.size(); i++) {
            if (((Long) freeIds.get(i)).longValue() == id) return true;
        }
        return false;
    }

    public long getLimit0() { return limit0; }
    public void setLimit0(long limit0) { this.limit0 = limit0; }
    public long getLimit1() { return limit1; }
    public void setLimit1(long limit1) { this.limit1 = limit1; }
    public long getLimit2() { return limit2; }
    public void setLimit2(long limit2) { this.limit2 = limit2; }
    public long getLimit3() { return limit3; }
    public void setLimit3(long limit3) { this.limit3 = limit3; }

    // The two low bits of an id choose the limit; the owner's role swaps the pairs.
    private boolean isAllowed(long id) {
        // Example: id 14 has low bits 2, so an initiator owner is capped by limit3 and any other
        // owner by limit1.
        int flagBit = (int) (id & 0b11L);
        int currentCount = countSlot(flagBit);

        long maxAllowed = 0L;
        if (flagBit == 0) {
            maxAllowed = owner.isInitiator() ? getLimit2() : getLimit0();
        } else if (flagBit == 1) {
            maxAllowed = owner.isInitiator() ? getLimit0() : getLimit2();
        } else if (flagBit == 2) {
            maxAllowed = owner.isInitiator() ? getLimit3() : getLimit1();
        } else {
            maxAllowed = owner.isInitiator() ? getLimit1() : getLimit3();
        }

        return currentCount < maxAllowed;
    }

    private int countSlot(int flagBit) {
        int count = 0;
        Enumerator enumerator = CollectionUtil.keys(entries);

        while (enumerator.hasNext()) {
            Long key = (Long) enumerator.next();
            if ((key.longValue() & 0b11) == flagBit) count++;
        }

        return count;
    }

    // Counter in the upper bits, bit 0 set when flag2 is false, bit 1 set when flag1 is false.
    private long nextId(boolean flag1, boolean flag2) {
        // Shifting leaves the two low bits clear for the flags, and the mask clears the sign bit
        // so ids stay non-negative; counter 3 with flag1 false and flag2 true gives 12 + 2 = 14.
        long id = counter << 2 & 0x7FFFFFFFFFFFFFFFL;

        if (!flag2) {
            id += 1L;
        }

        if (!flag1) {
            id += 2L;
        }

        counter++;
        return id;
    }
}
