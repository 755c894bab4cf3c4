/*
 * Wraps an Item with a rank value, a one-time quantity deduction and ordering. The value starts
 * unset at Integer.MIN_VALUE and is set once, either from the column index a ValueSource finds for
 * the item or by assignValue. The nested comparator orders by the items' own compareTo when both
 * are active, and otherwise by key, then name.
 */
package VallaVio;

import java.util.Comparator;

class RankedItem extends WrapperItem<Item> {
    private int cachedHash = -1;
    private boolean adjusted;
    private int value = Integer.MIN_VALUE;
    private Comparator comparator;

    public RankedItem(Item item, Comparator comparator) {
        super(item);
        this.comparator = comparator;
    }

    public boolean loadValue(ValueSource source) throws Exception {
        // A value already set skips the lookup.
        if (value != Integer.MIN_VALUE) return true;

        ColumnDef colDef = source.lookup(getItem());
        // No column found leaves the value unset.
        if (colDef == null) return false;

        value = colDef.getIndex();
        return true;
    }

    public int getValue() {
        return value;
    }

    // Only the first real value is taken.
    public void assignValue(int value, Context context) {
        if (this.value != Integer.MIN_VALUE || value == Integer.MIN_VALUE) return;

        this.value = value;
        Item item = getItem();
        if (value == item.getIndex()) return;

        // When the value differs from the item's index, the item takes the index of the item
        // ValueFactory resolves for that value.
        item.setIndex(ValueFactory.resolve(item, value, context).getIndex());
    }

    public void applyDeduction(int amount) throws Exception {
        // Only the first call deducts; later calls do nothing. Example: quantity 10,
        // applyDeduction(3) then applyDeduction(2) leaves 7 on the held copy.
        if (adjusted) return;

        adjusted = true;
        Item subItem = getItem().copy();
        subItem.setQuantity(subItem.getQuantity() - amount);
        setItem(subItem);
    }

    public String getDisplayName() {
        return getItem().getDescriptor().getName();
    }

    public boolean isActive() {
        return getItem().isActive();
    }

    public int compareWith(RankedItem other) {
        return comparator.compare(this, other);
    }

    @Override
    public int hashCode() {
        // Only inactive items get a computed hash from the lowercased name plus key; active items
        // keep -1.
        if (cachedHash == -1 && !isActive()) {
            cachedHash = (getItem().getDescriptor().getName() + getItem().getKey()).toLowerCase().hashCode();
        }
        return cachedHash;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other != null && hashCode() == other.hashCode());
    }

    public static class ItemComparator implements Comparator {
        Context context;

        public ItemComparator(Context context) {
            this.context = context;
        }

        public int compareItems(RankedItem a, RankedItem b) {
            if (a == b) return 0;

            Item itemA = a.getItem();
            Item itemB = b.getItem();

            if (itemA.isActive() && itemB.isActive()) {
                return itemA.compareTo(itemB, context);
            }

            int result = ComparisonUtil.compare(itemA.getKey(), itemB.getKey());
            if (result != 0) return result;

            return ComparisonUtil.compare(itemA.getDescriptor().getName(), itemB.getDescriptor().getName());
        }

        @Override
        public int compare(Object a, Object b) {
            return compareItems((RankedItem) a, (RankedItem) b);
        }
    }
}
