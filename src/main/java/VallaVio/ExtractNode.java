package VallaVio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.StringReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;
import org.xml.sax.InputSource;

/**
 * Computes an extraction function over the columns of its children and the path its literal
 * argument gives: JSON_EXTRACT (the value at a path such as $.cust.name, $.lines[0] or
 * $.lines[*].qty; objects and arrays as JSON text), JSON_AVG, JSON_COUNT, JSON_MAX, JSON_MIN and
 * JSON_SUM (over the numbers the path selects), XML_EXTRACT (an XPath) and EXPR (its first
 * argument).
 */
public class ExtractNode extends CompositeNode {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * A step is .name, [n] or [*]; e.g. $.lines[0].qty gives the steps .lines, [0] and .qty.
     */
    private static final Pattern STEP = Pattern.compile("\\.([^.\\[]+)|\\[(\\*|\\d+)\\]");

    public ExtractNode(FunctionProperty function, String alias, TreeElement parent) throws Exception {
        super(function, alias, parent);
    }

    private FunctionProperty function() {
        return (FunctionProperty) getContext();
    }

    private String name() {
        return function().getName().toUpperCase();
    }

    private String path() {
        for (KeyInfo arg : function().getArgs()) {
            // The first literal argument is the path; with none, the path is empty and the whole
            // document is selected.
            if (arg instanceof LiteralExpression) return ((LiteralExpression) arg).getValue().asString("");
        }
        return "";
    }

    /** The java.sql.Types type of a function's result: JSON_COUNT INTEGER, the other aggregates DOUBLE, else VARCHAR. */
    static int typeOf(String function) {
        String name = function.toUpperCase();
        // This must agree with what buildResult returns: an integer for JSON_COUNT and a double
        // for the numeric aggregates.
        return name.equals("JSON_COUNT") ? Types.INTEGER : name.matches("JSON_(AVG|SUM|MAX|MIN)") ? Types.DOUBLE : Types.VARCHAR;
    }

    @Override
    protected ColumnDef buildSchema(Context context) {
        String name = ((FunctionProperty) context).getName();
        // The alias, when set, names the column.
        String label = getAlias() != null ? getAlias() : name;
        return new ColumnDef(label, label, typeOf(name), 0);
    }

    /**
     * What the path selects in the document of the first child: a list of JSON nodes, or for
     * XML_EXTRACT and EXPR, the value.
     */
    @Override
    protected ItemBase buildRowSet(ResultContext resultContext) throws Exception {
        Object document = getChildren().get(0).getResult(resultContext).getValue();
        // A null document gives null for every function; EXPR passes the first child's value
        // through.
        if (document == null || name().equals("EXPR")) return new ItemBase(document);
        if (name().equals("XML_EXTRACT")) {
            // The XPath result is read as a string, which is the text of the first node selected.
            return new ItemBase(XPathFactory.newInstance().newXPath().evaluate(path(), DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().parse(new InputSource(new StringReader(document.toString())))));
        }
        List<JsonNode> selected = new ArrayList<JsonNode>();
        selected.add(MAPPER.readTree(document.toString()));
        // The leading $ is dropped, and text that matches no step is skipped.
        Matcher step = STEP.matcher(path().replaceFirst("^\\$", ""));
        while (step.find()) {
            List<JsonNode> next = new ArrayList<JsonNode>();
            for (JsonNode node : selected) {
                // A missing name or index drops the node, so a path that leads nowhere selects
                // nothing instead of failing. [*] takes every array element, and every field value
                // of an object.
                if (step.group(1) != null && node.has(step.group(1))) next.add(node.get(step.group(1)));
                else if ("*".equals(step.group(2))) node.elements().forEachRemaining(next::add);
                else if (step.group(2) != null && node.has(Integer.parseInt(step.group(2)))) next.add(node.get(Integer.parseInt(step.group(2))));
            }
            // Each step maps the whole selection, e.g. $.lines[*].qty over two lines gives two
            // nodes.
            selected = next;
        }
        return new ItemBase(selected);
    }

    @Override
    protected ItemBase buildResult(ResultContext resultContext) throws Exception {
        Object selection = buildRowSet(resultContext).getValue();
        if (!(selection instanceof List)) return new ItemBase(selection);
        List<JsonNode> selected = (List<JsonNode>) selection;
        if (name().equals("JSON_EXTRACT")) {
            // An empty selection gives null, not an empty string.
            if (selected.isEmpty()) return new ItemBase(null);
            // Several selected nodes come back as one JSON array text.
            JsonNode value = selected.size() == 1 ? selected.get(0) : MAPPER.valueToTree(selected);
            // Strings, numbers and booleans come back bare; objects and arrays come back as JSON
            // text.
            return new ItemBase(value.isValueNode() ? value.asText() : value.toString());
        }
        if (name().equals("JSON_COUNT")) return new ItemBase(selected.size());
        // Non-numbers are dropped here, so JSON_COUNT counts all selected nodes but the other
        // aggregates see only numbers.
        selected.removeIf(node -> !node.isNumber());
        // With no numbers selected, every aggregate gives null.
        if (selected.isEmpty()) return new ItemBase(null);
        // max and min start at the infinities so the first number replaces both.
        double sum = 0, max = Double.NEGATIVE_INFINITY, min = Double.POSITIVE_INFINITY;
        for (JsonNode node : selected) {
            double value = node.asDouble();
            sum += value;
            max = Math.max(max, value);
            min = Math.min(min, value);
        }
        switch (name()) {
            case "JSON_SUM": return new ItemBase(sum);
            case "JSON_AVG": return new ItemBase(sum / selected.size());
            case "JSON_MAX": return new ItemBase(max);
            // Any other name, JSON_MIN included, gives the minimum.
            default: return new ItemBase(min);
        }
    }
}
