package VallaVio;

/**
 * What a projection makes: the items asked for, the items the store fetched and the store's
 * columns for them, and the resolved result columns (null when they could not be resolved).
 */
public class ProjectionSpec {
    final PropertyList<ExpressionItem> items;
    final PropertyList<ExpressionItem> fetchedItems;
    /**
     * resolved follows the order of items and storeColumns the order of fetchedItems; Projector
     * uses each node's own column when resolved is null.
     */
    final ColumnDef[] resolved;
    final ColumnDef[] storeColumns;

    public ProjectionSpec(PropertyList<ExpressionItem> items, PropertyList<ExpressionItem> fetchedItems, ColumnDef[] resolved, ColumnDef[] storeColumns) {
        this.items = items;
        this.fetchedItems = fetchedItems;
        this.resolved = resolved;
        this.storeColumns = storeColumns;
    }
}
