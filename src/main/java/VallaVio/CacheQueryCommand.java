/*
 * Runs a query against a data store, either directly or, when the expression is a subquery,
 * through a path that builds a schema index, rewrites the query and projects the result. open()
 * takes the session and, if no store was set through setStore, creates and opens a default store
 * that close() later shuts. On the subquery path, extraction-function calls in the select list are
 * flattened into their arguments. That flattened query is executed with the session limit and
 * default-schema alias applied, and both select lists go to a Projector. postProcess registers the
 * result in the provider's registry under the cache key.
 */
package VallaVio;

import java.util.Hashtable;

/** Executes a query through a data store, expanding extraction function arguments into plain columns. */
public class CacheQueryCommand extends OperationParent {

    protected static final SqlFormatter formatter = new DefaultSqlFormatter();

    /**
     * Names that rewriteFunctions compares with each FunctionProperty in the select list; a
     * matching call is replaced by its arguments, e.g. JSON_SUM(a, b) becomes the two items a and
     * b.
     */
    public static final String[] FUNCTION_NAMES = new String[] {
        "JSON_EXTRACT", "JSON_AVG", "JSON_COUNT", "JSON_MAX", "JSON_MIN", "JSON_SUM", "XML_EXTRACT", "EXPR"
    };

    /**
     * Set by open() and read by buildCachedQuery for the row limit and unlimited flag, so the
     * subquery path needs open() to have run first.
     */
    private Session session;
    /**
     * Created in open() only when no store was set; close() closes and clears it, but never closes
     * a store given through setStore.
     */
    private DataStore defaultStore;
    private DataStore store;
    private QueryDef query;
    /**
     * Table index built once by buildSchemaCache and reused on later calls, keyed by lower-cased
     * table name.
     */
    private Hashtable<String, ColumnSet> schemaCache;
    /**
     * When true, buildCachedQuery tries to resolve result columns from the query tree; failures
     * leave the columns null instead of failing the query.
     */
    private boolean fetchSchema = true;

    public void setStore(DataStore value) { store = value; }

    @Override
    public void close()
    throws Exception {
        // Clearing the field after closing lets a later open() create a fresh default store.
        if (defaultStore != null)
            defaultStore.close();

        defaultStore = null;
        super.close();
    } // close()

    @Override
    protected Hashtable<String, ColumnSet> buildSchemaCache()
    throws Exception {
        // Once set, the index is returned without reloading, even if the operation has changed
        // since.
        if (schemaCache == null) {
            Hashtable<String, ColumnSet> schemaIndex = new Hashtable<String, ColumnSet>();

            for (SchemaInfo info: SchemaLoader.load(operation.getSource())) {
                String catalog = info.getCatalog();
                String schema = info.getSchema();
                String table = info.getTable();

                // A missing catalog or schema falls back to the provider defaults, e.g. a bare
                // table name is looked up in the default catalog and schema.
                if (catalog == null)
                    catalog = provider.getDefaultCatalog();

                if (schema == null)
                    schema = provider.getDefaultSchema();

                // Uses currentStore(), so open() must have run when no store was injected. Tables
                // with a null or empty column array are left out, and a later table with the same
                // lower-cased name replaces an earlier one.
                ColumnDef[] columns = currentStore().getColumns(catalog, schema, table, null);

                if (columns != null && columns.length > 0)
                    schemaIndex.put(info.getTable().toLowerCase(), new ColumnSet(columns));
            }

            schemaCache = schemaIndex;
        }

        return(schemaCache);
    } // buildSchemaCache()

    @Override
    protected void validate()
    throws Exception {
        super.validate();

        // A cacheable command needs provider capability 128; this is checked before the operation
        // itself.
        if (cacheable)
            if (!provider.supports(128))
                throw MessageUtil.create(
                    "CacheQueryStatement",
                    "The provider does not allow the \"{0}\" operation."
                ,   new Object[] { "CACHE QUERY" }
                );

        // A null operation is reported with a placeholder text, while a SELECT without a source
        // reports its own query text.
        if (operation == null)
            throw MessageUtil.create(
                "ExecutionException",
                "Invalid query [{0}].",
                new Object[] { "<NULL>" }
            );

        if (operation.getType() == Operation.SELECT && operation.getSource() == null)
            throw MessageUtil.create(
                "ExecutionException",
                "Invalid query [{0}].",
                new Object[] { operation.getQueryText() }
            );
    } // validate()

    @Override
    protected void open()
    throws Exception {
        session = provider.getSession();

        // A default store is made only when neither an injected nor an earlier default store
        // exists, so repeated open() calls reuse one store.
        if (store == null && defaultStore == null) {
            defaultStore = provider.createStore(true);
            defaultStore.open();
        }
    } // open()

    @Override
    protected ResultSet execute()
    throws Exception {
        // Subquery expressions take the schema-aware path; everything else goes straight to the
        // store.
        if (operation.getExpression() instanceof SubqueryExpression)
            return(buildCachedQuery());
        else
            return(buildPlainQuery());
    } // execute()

    @Override
    protected ResultSet postProcess(ResultSet result)
    throws Exception {
        // Registration comes after the parent's post-processing, so the registry gets the
        // processed result together with the operation.
        result = super.postProcess(result);
        provider.getRegistry().register(getCacheKey(), operation, result);
        return(result);
    } // postProcess()

    private ResultSet buildPlainQuery()
    throws Exception {
        // Keeps what the store returns for the request in the inherited source field, then
        // executes it with the inherited bindings and options.
        source = currentStore().execute(new QueryRequest(operation, position, null, null));
        return(currentStore().execute(source, bindings, options));
    }

    private ResultSet buildCachedQuery()
    throws Exception {
        // The index must exist and be non-empty, since QueryBuilder builds the query tree from it.
        buildSchemaCache();

        Hashtable<String, ColumnSet> schemaIndex = this.schemaCache;

        if (schemaIndex == null || schemaIndex.size() == 0)
            throw MessageUtil.create("ExecutionException", "Unable to get schema.", new Object[0]);

        query = QueryBuilder.build(operation, schemaIndex, null);

        // This rewrite runs before rewriteFunctions, so the flattened copy is taken from the
        // rewritten query.
        QueryDef.rewrite(
            query,
            provider,
            new FunctionResolver(provider),
            CollectionUtil.asList(new String[] { "FormulaAlias" })
        );

        // Despite its name, this is the flattened copy; query keeps the extraction functions for
        // the projection step.
        QueryDef originalQuery = rewriteFunctions(query);

        // Cloning first keeps originalQuery unchanged even when applyLimit and applyAlias return
        // their input as is (limit <= 0 with unlimited, or an empty default schema). originalQuery
        // is still needed for the projection.
        QueryDef executedQuery = applyLimit((QueryDef)originalQuery.clone(), session.limit, session.unlimited);
        executedQuery = applyAlias(executedQuery, provider.getDefaultSchema());
        source = currentStore().execute(new QueryRequest(executedQuery, 1, null, null));

        ResultSet result = currentStore().execute(source, bindings, options);
        ColumnDef[] columns = null;

        if (fetchSchema)
            try {
                // Columns are resolved from the function-bearing query tree, not from the executed
                // one.
                columns = new ColumnResolver(provider, query.getRoot()).resolve().toArray(new ColumnDef[0]);
            } catch (Exception e) {
                // columns stay unresolved
            }

        ColumnCollector columnCollector = new ColumnCollector();
        // Pairs the function-bearing select list with the flattened one that was executed, plus
        // the resolved columns (possibly null) and the columns the store returned.
        ProjectionSpec projectionSpec = new ProjectionSpec(
            query.getRoot().getItems()
        ,   originalQuery.getRoot().getItems()
        ,   columns
        ,   result.getColumns()
        );

        Projector projector = new Projector(provider, result);

        // The projector is prepared on the root of query, the version that still holds the
        // extraction functions.
        return(projector.prepare(columnCollector, projectionSpec, query.getRoot(), true).run());
    } // buildCachedQuery()

    private DataStore currentStore() {
        // An injected store takes precedence; null is returned if no store was set and open() has
        // not created one.
        return(store == null? defaultStore: store);
    }

    /** Replaces extraction functions in the select list by their arguments. */
    private static QueryDef rewriteFunctions(QueryDef query)
    throws Exception {
        // Builds the new select list in order; non-function items and functions with unlisted
        // names are copied unchanged.
        PropertyList result = new PropertyList();

        for (Property item: query.getRoot().getItems()) {
            if (item instanceof FunctionProperty) {
                FunctionProperty function = (FunctionProperty)item;
                String name = function.getName();
                PropertyList args = function.getArgs();
                boolean add = true;

                // Only arguments that are Property instances are kept, so other argument kinds
                // drop out. Example: [JSON_SUM(a, b), UPPER(c), d] becomes [a, b, UPPER(c), d].
                for (int i = 0; i < FUNCTION_NAMES.length; i++)
                    if (StringUtil.sameText(FUNCTION_NAMES[i], name)) {
                        for (KeyInfo key: (PropertyList<KeyInfo>)args)
                            if (key instanceof Property)
                                result.add((Property)key);

                        add = false;
                    }

                if (add)
                    result.add(item);
            } else
                result.add(item);
        }

        // The new list is set on a clone, so the caller's query keeps its original items.
        QueryDef copy = (QueryDef)query.clone();

        copy.getRoot().setItems(result);
        return(copy);
    } // rewriteFunctions()

    /** Ensures the query is limited to the current session rows. */
    private static QueryDef applyLimit(QueryDef query, int limit, boolean unlimited)
    throws Exception {
        // The rewrite is skipped only when there is no positive limit and the session is
        // unlimited. Example: limit 100 with unlimited false enables a 100-row limit; limit 100
        // with unlimited true applies the rewriter with enabled set to false.
        if (!(limit <= 0 && unlimited)) {
            query = (QueryDef)query.clone();
            LimitRewriter rewriter;
            rewriter = new LimitRewriter();
            rewriter.setLimit(limit);
            rewriter.setEnabled(!unlimited);
            rewriter.apply(query);
        }

        return(query);
    } // applyLimit()

    /** Ensures the data source has a default alias. */
    private static QueryDef applyAlias(QueryDef query, String schemaDef)
    throws Exception {
        // No alias is applied when the provider has no default schema; otherwise the schema name
        // becomes the alias through a rewriter of type 7 with no name.
        if (!StringUtil.isEmpty(schemaDef)) {
            query = (QueryDef)query.clone();
            AliasRewriter rewriter;
            rewriter = new AliasRewriter();
            rewriter.setType(7);
            rewriter.setName(null);
            rewriter.setAlias(schemaDef);
            rewriter.apply(query);
        }

        return(query);
    } // applyAlias()

} // CacheQueryCommand
