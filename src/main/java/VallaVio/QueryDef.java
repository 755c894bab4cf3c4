package VallaVio;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement to run: its kind, its root node and its row limit.
 */
public class QueryDef implements Cloneable {
    private Operation operation;
    private DataOperation root;
    /**
     * Each QueryDef has its own Limits; clone makes a new one rather than sharing it.
     */
    private Limits limits = new Limits();

    public QueryDef(Operation operation, DataOperation root) {
        this.operation = operation;
        this.root = root;
    }

    public Operation getOperation() {
        return operation;
    }

    public DataOperation getRoot() {
        return root;
    }

    /**
     * Whatever the statement's kind, the root is both the table it acts on and the node that holds
     * its items.
     */
    public DataOperation getTable() {
        return getRoot();
    }

    public DataOperation getInsert() {
        return getRoot();
    }

    public DataOperation getUpdate() {
        return getRoot();
    }

    public DataOperation getDelete() {
        return getRoot();
    }

    /** The root, as the target an UPSERT writes. */
    public DataOperation getTarget() {
        return getRoot();
    }

    public String getTableName() {
        return getRoot().getName();
    }

    /**
     * Computes the known functions whose arguments are all literals, before the query runs: an
     * item DAY('2024-03-15') becomes the literal '15'. Items under the skipped aliases are kept.
     */
    public static void rewrite(QueryDef query, Provider provider, FunctionResolver resolver, List<String> skipAliases) throws Exception {
        // The result goes into a new list that replaces the root's items only after the loop. If
        // evaluate throws partway, the root is left unchanged.
        PropertyList<ExpressionItem> items = new PropertyList<ExpressionItem>();
        for (ExpressionItem item : query.getRoot().getItems()) {
            // Only function properties that the resolver knows are folded. For any other item the
            // function is null.
            SqlFunction function = item instanceof FunctionProperty ? resolver.resolve(item.getName()) : null;
            List<String> args = new ArrayList<String>();
            // With no function this loops over an empty list, so args stays empty.
            for (KeyInfo arg : function == null ? new PropertyList<KeyInfo>() : ((FunctionProperty) item).getArgs()) {
                // A non-literal argument is recorded as null, and that keeps the item unfolded.
                args.add(arg instanceof LiteralExpression ? ((LiteralExpression) arg).getValue().asString(null) : null);
            }
            // The item is kept as it is if any argument is not a literal, the function is unknown
            // or the alias is skipped.
            if (function == null || args.contains(null) || skipAliases.contains(item.getAlias())) {
                items.add(item);
                continue;
            }
            // The folded item keeps the original name and alias; only its expression becomes the
            // computed literal.
            ExpressionItem folded = new ExpressionItem(item.getName(), new LiteralExpression(function.evaluate(args.toArray(new String[0]))));
            folded.setAlias(item.getAlias());
            items.add(folded);
        }
        query.getRoot().setItems(items);
    }

    public Limits getLimits() {
        return limits;
    }

    /**
     * A copy whose root and limits are its own, so that rewriting it leaves this one alone.
     */
    @Override
    public Object clone() {
        try {
            QueryDef copy = (QueryDef) super.clone();
            // The copy gets its own root object, so setItems in rewrite does not reach this
            // query's root.
            copy.root = (DataOperation) root.clone();
            // A shared Limits would let setMaxRows on the copy change this query too.
            copy.limits = new Limits();
            copy.limits.maxRows = limits.maxRows;
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since this class implements Cloneable; it is wrapped as unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The row limit; -1 is none.
     */
    public static class Limits {
        private int maxRows = -1;

        public int getMaxRows() {
            return maxRows;
        }

        public void setMaxRows(int maxRows) {
            this.maxRows = maxRows;
        }
    }
}
