package VallaVio;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for tree nodes that hold child nodes and build their schema and results through subclass
 * hooks; children are created on first use.
 */
public abstract class CompositeNode extends NodeBase {
    private List<TreeNode> children;
    private ColumnDef cachedSchema;
    private Context context;

    CompositeNode(FunctionProperty function, String alias, TreeElement parent) throws Exception {
        super(alias, parent);
        // The constructor passes a FunctionProperty where buildSchema expects a Context, and the
        // value returned here is not kept; cachedSchema is only set by setContext.
        buildSchema(function);
    }

    /** Builds the result for the supplied result context. */
    protected abstract ItemBase buildResult(ResultContext resultContext) throws Exception;

    /** Builds the row set for the supplied result context. */
    protected abstract ItemBase buildRowSet(ResultContext resultContext) throws Exception;

    /** Builds the result schema using the supplied evaluation context. */
    protected abstract ColumnDef buildSchema(Context context) throws Exception;

    /** Returns the evaluation context bound to this subtree. */
    protected Context getContext() { return(context); }

    /** Returns the cached schema, or looks up the column when no schema has been built. */
    @Override
    protected ColumnDef getColumn(int column, int columnCount) {
        // Until setContext has run, cachedSchema is null, so the column comes from findColumn
        // instead.
        return(cachedSchema != null? cachedSchema: findColumn(column));
    }

    /** Replaces a child in the composite tree, appending when no previous child is supplied. */
    @Override
    public void replaceChild(TreeNode oldChild, TreeNode newChild) {
        // Through getChildren the list always exists, even when the node has no children yet.
        List children = getChildren();
        
        // A null oldChild means append; otherwise only the first identical instance is replaced,
        // and an absent oldChild leaves the list unchanged.
        if (oldChild == null)
            children.add(newChild);
        else {
            for (int i = 0; i < children.size(); i++) {
                if (children.get(i) == oldChild) {
                    children.set(i, newChild);
                    break;
                }
            }
        }
    }

    /** Lazily materializes the child collection owned by the composite node. */
    @Override
    public List<TreeNode> getChildren() {
        if (children == null)
            children = new ArrayList<TreeNode>();
        
        return(children);
    }

    /** Returns true when every child reports itself complete. */
    @Override
    public boolean isComplete() {
        List<TreeNode> children = getChildren();
        
        // A node with no children counts as complete.
        for (TreeElement child: children)
            if (!child.isComplete())
                return(false);
        
        return(true);
    }

    /** Stores the runtime context and derives the cached schema for the composite node. */
    @Override
    public void setContext(Context context) throws Exception {
        // The context is stored before the schema is built, so buildSchema can already read it
        // through getContext.
        this.context = context;
        cachedSchema = buildSchema(context);
    }

    /** Returns the row set represented by this composite node. */
    @Override
    protected ItemBase getRowSet(ResultContext resultContext) throws Exception {
        return(buildRowSet(resultContext));
    }

    /** Returns the result represented by this composite node. */
    @Override
    public ItemBase getResult(ResultContext resultContext) throws Exception {
        return(buildResult(resultContext));
    }
}
