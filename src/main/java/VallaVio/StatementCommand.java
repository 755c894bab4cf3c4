package VallaVio;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the commands that write through a statement. run validates the command, prepares its
 * parameters and statements, resolves its target, decides on bulk execution and executes it.
 */
public abstract class StatementCommand {
    protected Provider provider;
    protected QueryDef query;
    protected boolean enforceSupport;
    protected List<String> statements = new ArrayList<String>();
    /** The value bags of the target, one per row to write. */
    protected List<PropertyList<Property>> parameters = new ArrayList<PropertyList<Property>>();
    /** Where the target lives, once resolved. */
    protected SchemaInfo target;

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public void setQuery(QueryDef query) {
        this.query = query;
    }

    /** Whether the provider must list the command's operation among its capabilities. */
    public void setEnforceSupport(boolean enforceSupport) {
        this.enforceSupport = enforceSupport;
    }

    /**
     * Order matters: validate makes sure provider and query exist before prepare runs. The target
     * is checked only after prepare.
     */
    public int run(AdapterHints hints) throws Exception {
        validate();
        prepare();
        if (!hasTarget()) {
            throw StatementErrors.create("Statement", "The statement has no target table.", new Object[0]);
        }
        target = resolveTarget();
        // Overwrites hints.bulk on every run with the subclass's answer.
        hints.bulk = supportsBulkUpsert();
        return doExecute(hints, query.getTarget());
    }

    protected abstract void prepare() throws Exception;

    protected void validate() throws Exception {
        // "<NULL>" fills the {0} of the pattern.
        if (provider == null) throw StatementErrors.create("Statement", "No provider is set.", new Object[0]);
        if (query == null) throw StatementErrors.create("Statement", "Invalid query [{0}].", new Object[] { "<NULL>" });
    }

    /** Takes the target's values as the one value bag. */
    protected void prepareParameters() throws Exception {
        // Cleared first, so running again does not add a second bag.
        parameters.clear();
        // Empty target properties give no bag, so hasStatements is false. This version adds at
        // most one bag.
        if (hasTarget() && !query.getTarget().getProperties().isEmpty()) parameters.add(query.getTarget().getProperties());
    }

    protected boolean hasStatements() throws Exception {
        return !parameters.isEmpty();
    }

    protected List<String> buildStatements() throws Exception {
        List<String> built = new ArrayList<String>();
        // One statement per bag, in bag order; no bags give an empty list.
        for (PropertyList<Property> bag : parameters) built.add(buildStatement(bag));
        return built;
    }

    protected abstract boolean supportsBulkUpsert();

    protected abstract int doExecute(AdapterHints hints, StatementNode operation) throws Exception;

    protected abstract boolean hasTarget();

    protected abstract SchemaInfo resolveTarget();

    protected abstract String buildStatement(PropertyList<Property> bag) throws Exception;

    protected abstract String buildStatementWithParams(PropertyList<Property> bag, ColumnDef[] columns) throws Exception;

    protected abstract String buildStatementFor(PropertyList<Property> bag) throws Exception;
}
