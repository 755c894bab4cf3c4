package VallaVio;

import java.util.Vector;

/**
 * Base of the settings adapters: it is a ResultListener whose events do nothing unless a subclass
 * handles them, keeps the project id and authorization it is given, and answers settings through
 * resolveValue. R, C and E are its row, column and cell types.
 */
public abstract class AdapterBase<R, C, E> implements ResultListener {
    /** The call's parameters and context, and its mode. */
    protected final Object params;
    protected final Object context;
    protected final int mode;
    /**
     * Off by default; a subclass turns it on when its results may be cached.
     */
    protected boolean cacheable = false;
    /**
     * Both start as "" rather than null, so the getters return null only after a setter is given
     * null.
     */
    private String projectId = "";
    private String authorization = "";

    protected AdapterBase(Object params, Object context, int mode) {
        this.params = params;
        this.context = context;
        this.mode = mode;
    }

    /**
     * Factories for the row, column and cell types; each subclass chooses the concrete classes.
     */
    protected abstract R createRow();

    protected abstract C createColumn();

    protected abstract E createCell();

    /**
     * The subclass owns these three caches; this base never reads them.
     */
    protected abstract Vector getCacheA();

    protected abstract Vector getCacheB();

    protected abstract Vector getCacheC();

    /**
     * The value of a setting this adapter does not know: "".
     */
    protected String resolveValue(ConfigItem item) throws AsnException {
        // The item is not looked at here; subclasses that know settings override this.
        return "";
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    /**
     * The callbacks are empty so that a subclass overrides only the events it needs.
     */
    @Override
    public void onQuery(String catalog, String schema, String table, String text) {
    }

    @Override
    public void onColumns(int type, int size, boolean[] readonly) {
    }

    @Override
    public void onParam(String name, String value) {
    }

    @Override
    public void onRow(String catalog, String schema, String obj, long n, String type, String display, String value,
            String name, String primaryKey, boolean updatable, boolean searchable) {
    }

    @Override
    public void onCell(int state, String value, String display, long n, String text, String name, String key) {
    }

    @Override
    public void onWarning(String code, String text) {
    }
}
