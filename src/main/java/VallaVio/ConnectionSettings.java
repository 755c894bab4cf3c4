/*
 * Builds the HTTP settings of a call from the request context's properties. It also turns a
 * table's script from the default ScriptCatalog into a ColumnSet: each attr element becomes a
 * ColumnDef whose SQL type is mapped from its xs:type and which keeps all its XML attributes.
 * getKeyValue walks a parsed condition to pull out the literal that a key field is compared with
 * by =.
 */
package VallaVio;

import java.io.StringReader;
import java.sql.Types;
import java.util.ArrayList;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the columns of the tables from their scripts in the ScriptCatalog.
 */
public class ConnectionSettings {
    private String user;
    private String password;
    private String authScheme;
    private int timeout;

    /**
     * The HTTP settings of a call: User, Password, AuthScheme (Basic, the default, or None) and
     * Timeout in seconds (60 by default).
     */
    public static ConnectionSettings create(RequestContext context) {
        ConnectionSettings settings = new ConnectionSettings();
        settings.user = StringUtil.valueOrDefault(context.getProperty("User"), "");
        settings.password = StringUtil.valueOrDefault(context.getProperty("Password"), "");
        settings.authScheme = StringUtil.valueOrDefault(context.getProperty("AuthScheme"), "Basic");
        settings.timeout = StringUtil.toInt(context.getProperty("Timeout"), 60);
        return settings;
    }

    public static ConnectionSettings fromContext(RequestContext context) {
        return create(context);
    }

    String getUser() {
        return user;
    }

    String getPassword() {
        return password;
    }

    boolean usesBasicAuth() {
        // Case is ignored, and any scheme other than Basic, whether None or an unknown value,
        // turns basic authentication off.
        return authScheme.equalsIgnoreCase("Basic");
    }

    int getTimeout() {
        return timeout;
    }

    public enum DataType {
        STRING,
        NUMBER,
        BOOLEAN,
        NULL,
        COLUMN
    }

    /**
     * Parses a script of the default catalog. The scripts use the xs: and other: prefixes without
     * declaring them, so the parser is not namespace-aware.
     */
    static Document loadScript(String name) throws AdapterException {
        String script = ScriptCatalog.getDefault().getScript(name);
        if (script == null) {
            throw ErrorFactory.createFormatted("500", "No script named [{0}].", new String[] { name });
        }
        try {
            // Any failure, whether in setting up the parser or in the XML itself, is reported
            // under code 500 with the parser's message.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(script)));
        } catch (Exception e) {
            throw ErrorFactory.createFormatted("500", "The script [{0}] could not be read: {1}", new String[] { name, e.getMessage() });
        }
    }

    private static int sqlTypeOf(String xsType) {
        // The match is made on the normalized, lower-cased type, so DateTime and datetime both
        // give TIMESTAMP; any type not listed gives VARCHAR.
        switch (StringUtil.normalize(xsType).toLowerCase()) {
            case "decimal": return Types.DECIMAL;
            case "boolean": return Types.BOOLEAN;
            case "date": return Types.DATE;
            case "datetime": return Types.TIMESTAMP;
            case "time": return Types.TIME;
            case "integer": return Types.INTEGER;
            default: return Types.VARCHAR;
        }
    }

    /**
     * The columns of a table: one for each attr element of its script, with every attribute, and
     * the xs:type also as "datatype".
     */
    public static ColumnSet getColumnSet(RequestContext context, String table) throws AdapterException {
        // The attr elements are found at any depth and in document order, and that order becomes
        // the column order of the set. A script with no attr elements gives an empty set.
        NodeList attrs = loadScript(table + ".rsd").getElementsByTagName("attr");
        ArrayList<ColumnDef> columns = new ArrayList<ColumnDef>();
        for (int i = 0; i < attrs.getLength(); i++) {
            Element attr = (Element) attrs.item(i);
            // A missing name attribute gives an empty string, because that is what DOM
            // getAttribute returns.
            String name = attr.getAttribute("name");
            ColumnDef column = new ColumnDef(name, name, sqlTypeOf(attr.getAttribute("xs:type")), 0);
            NamedNodeMap attributes = attr.getAttributes();
            for (int j = 0; j < attributes.getLength(); j++) {
                // The attributes are stored under their names as written, prefix included, so the
                // type is kept as "xs:type", and key and readonly become the flags that ColumnDef
                // reads.
                column.setAttribute(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
            }
            column.setAttribute("datatype", attr.getAttribute("xs:type"));
            columns.add(column);
        }
        return new ColumnSet(columns.toArray(new ColumnDef[0]));
    }

    public static ColumnDef[] getColumns(ColumnSource source, String catalog, String schema, String table) throws AdapterException {
        // Only the table name chooses the script. The null context does no harm, because
        // getColumnSet does not read it.
        return getColumnSet(null, table).getColumns();
    }

    public static ColumnDef findColumn(String name, ColumnSet set) throws AdapterException {
        return set.getColumn(name);
    }

    /**
     * The literal that a condition compares with the key field by "=", searched through AND
     * conditions; null when there is none.
     */
    public static String getKeyValue(KeyInfo where, String keyField) throws AdapterException {
        if (where instanceof LogicalExpression) {
            LogicalExpression logical = (LogicalExpression) where;
            // Only AND is searched. Any other operator gives null, even when one of its branches
            // compares the key.
            if (logical.getOperator() != LogicalOperator.And) return null;
            String value = getKeyValue(logical.getLeft(), keyField);
            // The left side is tried first. For example, ID = '5' AND Name = 'x' with keyField ID
            // returns "5", and when both sides compare the key, the left value wins.
            return value != null ? value : getKeyValue(logical.getRight(), keyField);
        }
        if (!(where instanceof ComparisonExpression)) return null;
        ComparisonExpression comparison = (ComparisonExpression) where;
        if (comparison.getOperator() != ComparisonOperator.EQ) return null;
        Expression column = comparison.getLeft(), literal = comparison.getRight();
        // A literal written on the left, as in '5' = ID, is swapped with the column, so both
        // orders are found.
        if (column instanceof LiteralExpression) {
            column = comparison.getRight();
            literal = comparison.getLeft();
        }
        // The right side must be a LinkedProperty whose name equals the key field, ignoring case,
        // and the left side a literal; a comparison of two columns gives null.
        if (column instanceof LinkedProperty && literal instanceof LiteralExpression
                && StringUtil.equalsIgnoreCase(((LinkedProperty) column).getName(), keyField)) {
            return ((LiteralExpression) literal).getValue().asString(null);
        }
        return null;
    }
}
