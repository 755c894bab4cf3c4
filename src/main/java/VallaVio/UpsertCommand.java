/*
 * Runs an upsert statement: prepare builds parameters, then statements if any; validation can
 * reject targeted upserts; bulk upsert depends on table capabilities and batch mode.
 */
package VallaVio;

/**
 * 执行更新操作
 *
 */
class UpsertCommand extends StatementCommand {

    @Override
    protected void prepare() throws Exception {
        // 参数
        prepareParameters();

        // Parameters are prepared first; when hasStatements is false, the statements field keeps
        // its existing value.
        if (hasStatements()) {

            statements = buildStatements();

        }

    }

    // Validate the command.
    @Override
    protected void validate() throws Exception {

        // 基础验证
        super.validate();

        // The capability 8 check applies only when enforceSupport is set, and a query without a
        // target still passes.
        if (enforceSupport && !provider.supports(8)) {

            if (query.getTarget() != null) {
                // 不支持操作
                throw StatementErrors.create(
                        "UpsertStatement",
                        "The provider does not allow the \"{0}\" operation.", new Object[] { "UPSERT" });
            }
        }

    }

    @Override
    protected boolean supportsBulkUpsert() {
        // Example: BULK_UPSERT listed with BatchOperationMode "General" gives false; with any
        // other mode it gives true.
        if (StringUtil.containsItem(provider.getTableCapabilities(query.getTableName()), "BULK_UPSERT"))
        {
            // Bulk upsert is not used in the "General" batch operation mode.
            if (StringUtil.textEquals("General", provider.getProperty(ConnectionProperty.BatchOperationMode)))
            {
                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    protected int doExecute(AdapterHints hints, final StatementNode operation) throws Exception {
        return 0;
    }

    @Override
    protected boolean hasTarget() {
        // Each link is null-checked, so a missing query, target or table gives false instead of an
        // exception.
        return (query != null && query.getTarget() != null && query.getTarget().getTable() != null);
    }

    @Override
    protected SchemaInfo resolveTarget() {
        // Uses the same checks as hasTarget and returns null wherever hasTarget would be false.
        return (query != null && query.getTarget() != null && query.getTarget().getTable() != null) ?
                query.getTarget().getTable().getSchema() : null;
    }

    @Override
    protected String buildStatement(PropertyList<Property> bag) throws Exception {
        return null;
    }

    @Override
    protected String buildStatementWithParams(PropertyList<Property> bag, ColumnDef[] cols) throws Exception {
        return null;
    }

    @Override
    protected String buildStatementFor(PropertyList<Property> bag) throws Exception {
        return null;
    }
}
