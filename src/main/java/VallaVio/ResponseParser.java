/*
 * Parses an XML response body into the context's pending row. Outside error mode, each configured
 * path's value goes under its mapped row name. In error mode, every child element of each record
 * becomes a row field, and the handler and listener are told once per record. configure or setPath
 * and setInput or setBody must come before run or parse.
 */
package VallaVio;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads values out of an XML response into the context's pending row. Paths such as
 * "/entry/payload/contact@uuid" step through elements by local name, ignoring case and prefixes.
 * In error mode each record found at the record path gives its child elements as the row, and the
 * handler and listener are told of it.
 */
public class ResponseParser {
    private RequestContext context;
    private ErrorAware listener;
    private ResponseCallback handler;
    private String contentType = "application/xml";
    private Hashtable<String, String> paths;
    private String recordPath;
    private boolean errorMode;
    private String body;

    public ResponseParser(RequestContext context) {
        this.context = context;
    }

    public void setListener(ErrorAware listener) {
        this.listener = listener;
    }

    public void setHandler(ResponseCallback handler) {
        this.handler = handler;
    }

    /** Only XML content types are parsed. */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void configure(Hashtable paths, String recordPath, boolean errorMode) {
        this.paths = paths;
        this.recordPath = recordPath;
        this.errorMode = errorMode;
    }

    public void setPath(Hashtable paths, String recordPath, boolean errorMode) {
        configure(paths, recordPath, errorMode);
    }

    public void setInput(String body) {
        this.body = body;
    }

    public void setBody(String body) {
        setInput(body);
    }

    /**
     * Strips any prefix: "a:contact" gives "contact"; without a colon indexOf is -1, so the whole
     * name is kept.
     */
    private static String localName(Node node) {
        String name = node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    /**
     * Takes direct element children only, matched by local name ignoring case; a null name takes
     * every element child.
     */
    private static List<Element> children(Element element, String name) {
        List<Element> found = new ArrayList<Element>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && (name == null || localName(child).equalsIgnoreCase(name))) found.add((Element) child);
        }
        return found;
    }

    /** The elements at the path; the first step names the document element. */
    private static List<Element> select(Document document, String path) {
        List<Element> found = new ArrayList<Element>();
        found.add(document.getDocumentElement());
        // Leading slashes are dropped, so "/entry/payload" gives the steps entry and payload. The
        // first step only checks the document element, and an empty one, as for "/", skips that
        // check.
        String[] steps = path.replaceAll("^/+", "").split("/");
        if (steps[0].length() > 0 && !localName(found.get(0)).equalsIgnoreCase(steps[0])) return new ArrayList<Element>();
        for (int i = 1; i < steps.length; i++) {
            List<Element> next = new ArrayList<Element>();
            // Each step fans out over every element matched so far; a step matching nothing
            // empties the rest of the path.
            for (Element element : found) next.addAll(children(element, steps[i]));
            found = next;
        }
        return found;
    }

    private static String valueAt(Document document, String path) {
        // For "/entry/payload/contact@uuid" the elements are selected at "/entry/payload/contact",
        // then the first one's uuid attribute is matched by local name, ignoring case.
        int at = path.indexOf('@');
        List<Element> elements = select(document, at < 0 ? path : path.substring(0, at));
        if (elements.isEmpty()) return null;
        if (at < 0) return elements.get(0).getTextContent();
        NamedNodeMap attributes = elements.get(0).getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            if (localName(attributes.item(i)).equalsIgnoreCase(path.substring(at + 1))) return attributes.item(i).getNodeValue();
        }
        return null;
    }

    /**
     * Parses the body; a body that is empty, not XML or of another content type gives nothing.
     */
    public void run() throws AdapterException {
        if (StringUtil.isEmpty(body) || !contentType.contains("xml")) return;
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(body)));
        } catch (Exception e) {
            // A body that fails to parse leaves the row unchanged and raises nothing.
            return;
        }
        if (errorMode) {
            for (Element record : select(document, recordPath)) {
                for (Element field : children(record, null)) {
                    // Nothing here clears the row between records, so the handler sees each
                    // record's fields added to what earlier records left, unless it commits or
                    // discards the row.
                    context.getMessages().set(localName(field), field.getTextContent());
                }
                if (handler != null) handler.handleError(context);
                if (listener != null) listener.onComplete(context);
            }
            return;
        }
        for (Map.Entry<String, String> path : paths.entrySet()) {
            String value = valueAt(document, path.getKey());
            // Keys are paths and values are row names; a path that matches nothing sets nothing,
            // so the row keeps any earlier value.
            if (value != null) context.getMessages().set(path.getValue(), value);
        }
    }

    public void parse() throws AdapterException {
        run();
    }
}
