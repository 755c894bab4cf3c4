package VallaVio;

/**
 * The scope of a statement.
 */
public class Scope extends BaseOperation {
    private Operation3 owner;

    public Scope(Operation3 owner) {
        super(null, owner);
        this.owner = owner;
    }

    public Operation3 getOwner() {
        return owner;
    }
}
