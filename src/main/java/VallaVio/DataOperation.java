/*
 * Keeps the table both as the source of the parent operation and behind getTable. Clone gives each
 * copy its own ORDER BY list, but the items in it are shared.
 */
package VallaVio;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement over a table, with its ORDER BY items.
 */
public class DataOperation extends BaseOperation {
    protected List<OrderByItem> orderByItems = new ArrayList<OrderByItem>();

    public DataOperation(TableRef table) {
        super(null, table);
        this.source = table;
    }

    public TableRef getTable() {
        return source;
    }

    public void accept(Visitor visitor) throws Exception {
        // The overload is chosen for DataOperation, so subclasses that do not override accept
        // reach the same visit.
        visitor.visit(this);
    }

    public List<OrderByItem> getOrderByItems() {
        return orderByItems;
    }

    @Override
    public Object clone() {
        DataOperation copy = (DataOperation) super.clone();
        copy.orderByItems = new ArrayList<OrderByItem>(orderByItems);
        return copy;
    }
}
