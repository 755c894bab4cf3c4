package VallaVio;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The context of one adapter call: the properties (the connection's settings and those its table or
 * procedure script sets), the caller's inputs, the attributes (connection, query), and the rows
 * written. A handler started with send runs in a child context whose properties and inputs are the
 * parameters it was sent; the row it commits goes to the receiver it was sent with.
 */
public class RequestContext {
    private RequestContext parent;
    private IReceiver receiver;
    private MessageMap properties = new MessageMap();
    private MessageMap inputs;
    private Hashtable<String, Object> attributes = new Hashtable<String, Object>();
    private MessageMap messages = new MessageMap();
    private MessageMap current;
    private List<MessageMap> rows = new ArrayList<MessageMap>();

    /**
     * A child shares the parent's attributes table itself, so a put by either is seen by both. Its
     * properties are the params map it was sent, not a copy.
     */
    private RequestContext(RequestContext parent, MessageMap inputs, IReceiver receiver) {
        this.parent = parent;
        this.inputs = inputs;
        this.receiver = receiver;
        if (parent != null) {
            this.properties = inputs;
            this.attributes = parent.attributes;
        }
    }

    /**
     * A context for a query on a table: the table's script sets its properties beside the
     * connection's.
     */
    public static RequestContext forTable(Connection connection, QueryDef query, MessageMap inputs) throws AdapterException {
        // The script is the table name plus ".rsd"; for example, table Orders reads "Orders.rsd".
        // "query" is put after forScript has put "connection".
        RequestContext context = forScript(connection, query.getTable().getName() + ".rsd", inputs);
        context.attributes.put("query", query);
        return context;
    }

    /**
     * A context for a call of a procedure, such as ComputePrice.
     */
    public static RequestContext forProcedure(Connection connection, String procedure, MessageMap inputs) throws AdapterException {
        // For example, procedure ComputePrice reads "ComputePrice.rsb".
        return forScript(connection, procedure + ".rsb", inputs);
    }

    private static RequestContext forScript(Connection connection, String script, MessageMap inputs) throws AdapterException {
        RequestContext context = new RequestContext(null, inputs, null);
        // The connection's properties go in first; the script's values are set after them.
        context.properties.putAll(connection.getProperties());
        // Only direct children of the script's document element are read. The node name must be
        // "rsb:set" exactly, prefix included.
        for (Node node = ConnectionSettings.loadScript(script).getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals("rsb:set")) {
                context.properties.set(((Element) node).getAttribute("attr"), ((Element) node).getAttribute("value"));
            }
        }
        context.attributes.put("connection", connection);
        return context;
    }

    public MessageMap createMessage() {
        return new MessageMap();
    }

    public MessageMap getInput() {
        return inputs;
    }

    public MessageMap getInputs() {
        return getInput();
    }

    public MessageMap getParams() {
        return getInput();
    }

    public MessageMap getProperties() {
        return properties;
    }

    /** A property, else an input of that name, else null. */
    public String getProperty(String name) {
        String value = properties.get(name);
        // A property wins over an input of the same name.
        return value != null ? value : inputs.get(name);
    }

    public String getValue(String name) {
        return getProperty(name);
    }

    private MessageMap holderOf(String family) {
        // The whole family comes from properties if properties holds any entry of it; otherwise it
        // comes from inputs. The two are never merged.
        return properties.getCount(family) > 0 ? properties : inputs;
    }

    /** How many entries the family "name#..." holds. */
    public int getCount(String name) {
        return holderOf(name).getCount(name);
    }

    public int getPropertyCount(String name) {
        return getCount(name);
    }

    public String getValueAt(String name, int i) {
        return holderOf(name).getValueAt(name, i);
    }

    public String getPropertyValue(String name, int i) {
        return getValueAt(name, i);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Object getObject(String name) {
        return getAttribute(name);
    }

    public Connection getConnection() {
        return (Connection) getAttribute("connection");
    }

    public Connection getConfiguration() {
        return getConnection();
    }

    /**
     * Runs the handler at once in a child context over params; the rows it commits go to the
     * receiver.
     */
    public void send(OperationHandler handler, MessageMap params, IReceiver receiver) throws AdapterException {
        // Runs synchronously; send returns when the handler does.
        handler.execute(new RequestContext(this, params, receiver));
    }

    /** The row being filled. */
    public MessageMap getMessages() {
        return messages;
    }

    public void setOutput(String name, String value) {
        messages.set(name, value);
    }

    /**
     * The row being filled becomes the parent's current row and goes to the receiver.
     */
    public void commit() throws AdapterException {
        // A fresh map is swapped in before the row is handed out, so later setOutput calls do not
        // change the committed row.
        MessageMap row = messages;
        messages = new MessageMap();
        // This is the only place current is set, so writeRow in the parent copies the row the
        // child last committed.
        if (parent != null) parent.current = row;
        if (receiver != null) receiver.handleResponse(row);
    }

    /** Drops the row being filled. */
    public void discard() {
        messages = new MessageMap();
    }

    /**
     * Adds a copy of the current row to the rows of the call.
     */
    public void writeRow() throws AdapterException {
        MessageMap copy = new MessageMap();
        copy.putAll(current);
        // Rows always go to the topmost context, however deep the send chain is.
        RequestContext top = this;
        while (top.parent != null) top = top.parent;
        top.rows.add(copy);
    }

    /** The rows written. */
    public List<MessageMap> getRows() {
        // Only the top context's list is filled; a child's list stays empty.
        return rows;
    }
}
