/*
 * Collects DataOperation members in the order added and dispatches visitors to each of them. It
 * holds no items of its own: setItems ignores its argument and getItems returns null.
 */
package VallaVio;

import java.util.ArrayList;
import java.util.List;

/** Implements a base class for grouped statements. */
public abstract class StatementGroup extends DataOperation {

    private List<DataOperation> members = new ArrayList<DataOperation>();

    /** Constructor. */
    protected StatementGroup() { super(null); }

    public void add(DataOperation member) {
        members.add(member);
    }

    /**
     * Returns the live list, so changes made through it alter the group.
     */
    public List<DataOperation> getMembers() {
        return members;
    }

    @Override
    public void setItems(PropertyList<ExpressionItem> items) {
        // no-op
    }

    @Override
    public PropertyList<ExpressionItem> getItems() {
        return null;
    }

    @Override
    public void accept(Visitor visitor)
    throws Exception {
        for (DataOperation member: members)
            member.accept(visitor);
    }

} // StatementGroup
