/*
 * Supplies rows, columns and cells to AdapterBase, keeps three caches that are recreated when
 * null, and reads or writes the project id and authorization settings through resolveValue. The
 * params object given to the constructor also becomes the listener when it implements
 * ResultListener. Each on* callback then passes its arguments to that listener unchanged, and does
 * nothing when there is none.
 */
package VallaVio;

import java.util.Vector;

/*
* An adapter exposing the Google project id and OAuth authorization settings
* and forwarding events to an optional listener.
*/
public class GoogleAuthAdapter extends AdapterBase<Row, Column, Cell> {

    /**
     * Created at construction; the getters below recreate any cache found null, so they never
     * return null.
     */
    private Vector cacheA = new Vector();
    private Vector cacheB = new Vector();
    private Vector cacheC = new Vector();

    // listener
    private ResultListener listener = null;
    
    /**
     * params goes to the base class and, when it implements ResultListener, also receives the
     * forwarded events; cacheable is set after the superclass constructor has run.
     */
    public GoogleAuthAdapter(Object params, Object context) { 
        super(params, context, 0);
        
		// Check to see if the caller supplied any listener interface.
		if(params instanceof ResultListener)
			listener = (ResultListener)params;

        // initialize flags
        cacheable = true;
    }

    @Override
    protected Row createRow() { return(new Row()); }
    @Override
    protected Column createColumn() { return(new Column()); }
    @Override
    protected Cell createCell() { return(new Cell()); }

    @Override
    protected Vector getCacheA() {
        if (cacheA == null)
            cacheA = new Vector();

        return(cacheA);
    }

    @Override
    protected Vector getCacheB() {
        if (cacheB == null)
            cacheB = new Vector();

        return(cacheB);
    }

    @Override
    protected Vector getCacheC() {
        if (cacheC == null)
            cacheC = new Vector();

        return(cacheC);
    }

    /**
     * An empty item reads the current value, and a non-empty one stores it and returns an empty
     * string. Example: GoogleProjectId with no value returns getProjectId(), while GoogleProjectId
     * with value p1 calls setProjectId(p1) and returns "". Any other item name is left to the base
     * class.
     */
    @Override
    protected String resolveValue(ConfigItem item) throws AsnException {

        if (item.matches("GoogleProjectId")) {
            if(item.isEmpty())
                return getProjectId();
            else
                setProjectId(item.getValue());
        } else if (item.matches("OAuthAuthorization")) {
            if(item.isEmpty())
                return getAuthorization();
            else
                setAuthorization(item.getValue());
        } else
            return super.resolveValue(item);

        return("");

    }
    
	@Override
	public void onQuery(String catalog, String schema, String table, String text) {
		if(listener != null)
			listener.onQuery(catalog, schema, table, text);
	} // onQuery

	@Override
	public void onColumns(int type, int size, boolean readonly[]) {
		if(listener != null)
			listener.onColumns(type, size, readonly);
	} // onColumns

	@Override
	public void onParam(String name, String value) {
		if(listener != null)
			listener.onParam(name, value);
	} // onParam

	@Override
	public void onRow(String catalog, String schema, String obj,
                        long n, String type, String display, String value,
                        String name, String primaryKey, boolean updatable, boolean searchable)
            {
		if(listener != null)
			listener.onRow(catalog, schema, obj, n, type, display, value,
				name, primaryKey, updatable, searchable);
	} // onRow

	@Override
	public void onCell(int state, String value, String display,
			long n, String text, String name, String key)
	{
		if(listener != null)
			listener.onCell(state, value, display, n, text, name, key);
	} // onCell
    
    @Override
    public void onWarning(String code, String text)
    {
    	if(listener != null)
    		listener.onWarning(code, text);
    } // onWarning

}
