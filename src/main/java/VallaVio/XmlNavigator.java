package VallaVio;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.StringTokenizer;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document into a PathNode tree and moves through it by paths such as
 * "/Lines/Row[1]/[2]" (one-based; an empty name is any element). Element names are kept as
 * written, prefixes included.
 */
public class XmlNavigator {
    private boolean lenient = false;
    private PathNode root;
    private PathNode current;

    /** The receiver and adapter it reads for; reading needs neither. */
    public XmlNavigator(IReceiver receiver, IAdapter adapter) {
    }

    /**
     * When lenient, a malformed document is kept as far as it could be read.
     */
    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    public void load(String xml) throws AdapterException {
        // Elements still open; the stack size is the depth given to the next element, 0 for the
        // root.
        Deque<PathNode> open = new ArrayDeque<PathNode>();
        // Reset first, so a lenient load keeps only what this document produced.
        root = null;
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    PathNode node = new PathNode(open.peek(), qName, open.size());
                    if (open.isEmpty()) root = node;
                    else open.peek().addChild(node);
                    open.push(node);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    open.pop();
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    // The parser may deliver one text run in several calls, so text is appended,
                    // not set; whitespace between child tags is kept as well.
                    if (!open.isEmpty()) open.peek().text.append(ch, start, length);
                }
            });
        } catch (Exception e) {
            // Lenient mode keeps a partial tree only when at least the root element was read.
            if (!lenient || root == null) {
                throw ErrorFactory.createFormatted("500", "The XML could not be read: {0}", new String[] { e.getMessage() });
            }
        }
        current = root;
    }

    /**
     * Moves to the element the path names; an unknown path is an error.
     */
    public void select(String path) throws AdapterException {
        // Paths are always taken from the root; StringTokenizer skips empty tokens, so a leading
        // or doubled "/" changes nothing.
        PathNode found = root == null ? null : root.select(new StringTokenizer(path, "/"), true, false);
        if (found == null) {
            throw ErrorFactory.createFormatted("500", "No element at [{0}].", new String[] { path });
        }
        current = found;
    }

    /**
     * load must have set a root first; before that, current is null.
     */
    public int getChildCount() {
        return current.getChildCount();
    }

    public String getNodeName() {
        return current.getName();
    }

    public String getNodeValue() {
        return current.getText();
    }
}
