/*
 * Builds a BaseOperation over the owning statement node, passing null first, and keeps that owner.
 */
package VallaVio;

/**
 * The scope of a statement.
 */
public class Scope extends BaseOperation {
    private StatementNode owner;

    public Scope(StatementNode owner) {
        super(null, owner);
        this.owner = owner;
    }

    public StatementNode getOwner() {
        return owner;
    }
}
