package VallaVio;

import java.sql.Types;
import java.util.Collections;
import java.util.List;

/**
 * Base of the nodes of a projection tree: a node has an alias, and by default no children and no
 * context. Nodes are built under a parent, and find their values from the store row alone.
 */
public abstract class NodeBase implements TreeNode {
    private String alias;

    /**
     * The parent is not kept; a node holds only its alias.
     */
    protected NodeBase(String alias, TreeElement parent) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    /** The result column of the node at a position of the projection. */
    protected ColumnDef getColumn(int column, int columnCount) {
        return findColumn(column);
    }

    /** A text column named by the alias, or by the position. */
    protected ColumnDef findColumn(int column) {
        // Without an alias, the column is named by its one-based position, so position 0 becomes
        // C1.
        String name = alias != null ? alias : "C" + (column + 1);
        // The alias or position name fills both name arguments, and the type is always VARCHAR.
        ColumnDef found = new ColumnDef(name, name, Types.VARCHAR, 0);
        found.setIndex(column);
        return found;
    }

    public void replaceChild(TreeNode oldChild, TreeNode newChild) {
        // Leaf nodes reject any change of children; nodes that have children must override this.
        throw new UnsupportedOperationException("The node " + alias + " has no children.");
    }

    public List<TreeNode> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    public void setContext(Context context) throws Exception {
    }

    /**
     * By default, the row set is the node's own result for the row.
     */
    protected ItemBase getRowSet(ResultContext resultContext) throws Exception {
        return getResult(resultContext);
    }
}
