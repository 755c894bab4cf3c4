package VallaVio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads the records of a JSON response into rows. The body becomes a PathNode tree whose root is
 * named "json" (an array becomes repeated children with the array's name); each record found at
 * the repeat element is one row, holding the record's own values (with the flag set) and the value
 * at each mapped path: a path under the repeat element is read from the record, any other from the
 * root.
 */
public class JsonResultParser {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private RequestContext context;
    private ResponseCallback handler;
    private boolean flag = false;
    private Hashtable<String, String> attributes = new Hashtable<String, String>();
    private String contentType = "application/json";
    private String subElement = "";

    public JsonResultParser(RequestContext context) {
        this.context = context;
    }

    /** Is given the rows read. */
    public void setHandler(ResponseCallback handler) {
        this.handler = handler;
    }

    /** Whether a row holds the record's own values beside the mapped ones. */
    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /** More mapped paths, as path to row name. */
    public void setAttributes(Hashtable attributes) {
        this.attributes = attributes;
    }

    /** Only JSON content types are parsed. */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** A path below each repeat element whose elements are the records instead. */
    public void setSubElement(String subElement) {
        this.subElement = subElement;
    }

    private static void build(PathNode node, JsonNode json) {
        // Each array item becomes a child with the field's name. An array directly inside an array
        // becomes a child with no text and no children.
        Iterator<Map.Entry<String, JsonNode>> fields = json.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            if (field.getValue().isArray()) {
                for (JsonNode item : field.getValue()) add(node, field.getKey(), item);
            } else {
                add(node, field.getKey(), field.getValue());
            }
        }
    }

    private static void add(PathNode parent, String name, JsonNode json) {
        PathNode child = new PathNode(parent, name, 0);
        if (json.isObject()) build(child, json);
        else if (!json.isNull() && json.isValueNode()) child.setText(json.asText());
        parent.addChild(child);
    }

    /** Walks the steps from node and json together, collecting the records at their end. */
    private static void records(PathNode node, JsonNode json, String[] steps, int at, List<PathNode> nodes, List<JsonNode> jsons) {
        if (at == steps.length) {
            nodes.add(node);
            jsons.add(json);
            return;
        }
        // Jackson's get returns null for a missing field, which ends this branch with no records.
        JsonNode child = json.get(steps[at]);
        if (child == null) return;
        if (!child.isArray()) {
            // Array items are repeated children, so item i is selected as name[i] while the JSON
            // side indexes the array, keeping both walks in step.
            records(node.select(new PathStep("$/" + steps[at])), child, steps, at + 1, nodes, jsons);
            return;
        }
        for (int i = 0; i < child.size(); i++) {
            records(node.select(new PathStep("$/" + steps[at] + "[" + i + "]")), child.get(i), steps, at + 1, nodes, jsons);
        }
    }

    /**
     * Reads the body; with push, each record's row is committed. An empty body gives no rows.
     */
    public void parse(String body, Hashtable paths, String repeatElement, boolean push) throws AdapterException {
        // A content type without "json" gives no rows, and the handler is not called.
        if (StringUtil.isEmpty(body) || !contentType.contains("json")) return;
        JsonNode json;
        try {
            json = MAPPER.readTree(body);
        } catch (Exception e) {
            throw ErrorFactory.createFormatted("500", "The JSON response could not be read: {0}", new String[] { e.getMessage() });
        }
        PathNode root = new PathNode(null, "json", 0);
        build(root, json);

        // The trailing slash stops startsWith from matching a sibling, such as /json/itemsX when
        // the repeat element is /json/items.
        String prefix = repeatElement.endsWith("/") ? repeatElement : repeatElement + "/";
        // Drops a leading /json and any trailing slashes. For example, /json/data/items/ with an
        // empty subElement gives "data/items".
        String recordPath = (prefix + subElement).replaceAll("^/json/?|/+$", "");
        List<PathNode> nodes = new ArrayList<PathNode>();
        List<JsonNode> jsons = new ArrayList<JsonNode>();
        // An empty record path makes the root the only record.
        records(root, json, recordPath.isEmpty() ? new String[0] : recordPath.split("/"), 0, nodes, jsons);

        // attributes are added last, so they replace a mapping given in paths for the same path.
        Hashtable<String, String> mapped = new Hashtable<String, String>(paths);
        mapped.putAll(attributes);
        ArrayList<MessageMap> rows = new ArrayList<MessageMap>();
        for (int i = 0; i < nodes.size(); i++) {
            MessageMap row = context.getMessages();
            if (flag) {
                Iterator<Map.Entry<String, JsonNode>> fields = jsons.get(i).fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    // Only scalar fields are copied; JSON null becomes "", and objects and arrays
                    // are skipped.
                    if (field.getValue().isValueNode()) row.set(field.getKey(), field.getValue().isNull() ? "" : field.getValue().asText());
                }
            }
            for (Map.Entry<String, String> path : mapped.entrySet()) {
                // A path under prefix is read below the record node from the part after prefix:
                // with prefix /json/items/, /json/items/name selects $/name. Any other path loses
                // /json and is read from the root.
                PathNode found = path.getKey().startsWith(prefix)
                        ? nodes.get(i).select(new PathStep("$/" + path.getKey().substring(prefix.length())))
                        : root.select(new PathStep("$" + path.getKey().replaceFirst("^/json", "")));
                // A path that selects nothing leaves that row name unset.
                if (found != null) row.set(path.getValue(), found.getText());
            }
            rows.add(row);
            if (push) context.commit();
        }
        // The handler gets all rows at once after the loop, even when push has committed each one.
        if (handler != null) handler.setMessages(rows);
    }
}
