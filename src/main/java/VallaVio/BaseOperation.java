/*
 * Holds the type, target, source table, items, filter, query text and expression that every
 * statement node exposes, with setters for building or rewriting a node. The name and schema info
 * come from the source and are null while no source is set. getType, getWhere and getProperties
 * only forward to the other getters. copyFrom and clone both give the node a new item list, so
 * later edits to its items do not change the other node's list, while source, filter and other
 * references stay shared.
 */
package VallaVio;

/**
 * The members every statement node shares.
 */
public class BaseOperation implements StatementNode, Cloneable {
    protected Operation type;
    protected Object target;
    protected TableRef source;
    protected PropertyList<ExpressionItem> items = new PropertyList<ExpressionItem>();
    protected Expression filter;
    protected String text;
    protected Expression expression;

    public BaseOperation(Operation type, Object target) {
        this.type = type;
        this.target = target;
    }

    public Operation getOperationType() {
        return type;
    }

    public Object getOperationTarget() {
        return target;
    }

    @Override
    public Operation getType() {
        return getOperationType();
    }

    @Override
    public String getName() {
        return source == null ? null : source.getName();
    }

    @Override
    public SchemaInfo getSchemaInfo() {
        return source == null ? null : source.getSchema();
    }

    @Override
    public TableRef getSource() {
        return source;
    }

    public void setSource(TableRef source) {
        this.source = source;
    }

    @Override
    public PropertyList<ExpressionItem> getItems() {
        return items;
    }

    public void setItems(PropertyList<ExpressionItem> items) {
        this.items = items;
    }

    /**
     * The raw cast returns the very list that getItems returns, so a change made through either
     * view is seen by both.
     */
    @Override
    public PropertyList<Property> getProperties() {
        return (PropertyList) getItems();
    }

    @Override
    public Expression getFilter() {
        return filter;
    }

    @Override
    public Expression getWhere() {
        return getFilter();
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
    }

    /**
     * Aliases are searched first, and names only when no alias matches, so an alias wins over
     * another item's bare name. For example, with items (name A, alias B) and (name B), a search
     * for "B" returns the first item. The table argument is not used.
     */
    @Override
    public Property findProperty(String table, String name) {
        for (Property property : getItems()) {
            if (StringUtil.equalsIgnoreCase(property.getAlias(), name)) return property;
        }
        for (Property property : getItems()) {
            if (StringUtil.equalsIgnoreCase(property.getName(), name)) return property;
        }
        return null;
    }

    @Override
    public String getQueryText() {
        return text;
    }

    public void setQueryText(String text) {
        this.text = text;
    }

    @Override
    public Expression getExpression() {
        return expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    /**
     * Takes the type, target, items (a list of its own), filter, source and text of another node.
     */
    protected void copyFrom(StatementNode other) {
        type = other.getType();
        // Only a BaseOperation carries a target, so copying from any other kind of node leaves the
        // target null.
        target = other instanceof BaseOperation ? ((BaseOperation) other).target : null;
        items = new PropertyList<ExpressionItem>();
        // A null item list on the other node leaves this node with an empty list.
        if (other.getItems() != null) items.addAll(other.getItems());
        filter = other.getFilter();
        source = other.getSource();
        // The expression is not copied and keeps this node's current value.
        text = other.getQueryText();
    }

    /**
     * A copy with a list of items of its own.
     */
    @Override
    public Object clone() {
        try {
            BaseOperation copy = (BaseOperation) super.clone();
            // Without this step the shallow copy would share its item list with the original.
            copy.items = (PropertyList<ExpressionItem>) items.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // super.clone cannot throw here, because the class implements Cloneable, so the
            // checked exception is only wrapped.
            throw new IllegalStateException(e);
        }
    }
}
