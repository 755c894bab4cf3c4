/*
 * Keeps an in-memory element tree that addElement and setValue grow by walking slash-separated
 * paths, creating any missing root, element or indexed sibling on the way, and toString writes it
 * out as text. Both entry points go through find, which owns the root: the first call names the
 * root after the first step, and every path is then walked from the root starting at its second
 * step. setFormatted only changes the output and can be called any time before toString.
 */
package VallaVio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds an XML document from paths such as "/entry/sdata:payload/crm:lines[1]/crm:quantity" or
 * "entry@xmlns:sdata": the leading "/" is optional, "[n]" picks the n-th (zero-based) element of
 * that name, "@" names an attribute, and missing elements are created.
 */
public class XmlBuilder {
    private boolean formatted = true;
    private Element root;

    private static class Element {
        String name;
        String text = "";
        /**
         * Insertion-ordered, so attributes are written in the order they were first set; setting
         * one again replaces its value in place.
         */
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        List<Element> children = new ArrayList<Element>();

        Element(String name) {
            this.name = name;
        }
    }

    public void setFormatted(boolean formatted) {
        this.formatted = formatted;
    }

    /**
     * Adds a new element at the end of the path.
     */
    public void addElement(String path) {
        // A one-step path only makes sure the root exists. Otherwise find resolves the parent
        // path, creating what is missing, and a new child is appended after any same-named
        // siblings, so adding "/a/b" twice gives b[0] and b[1]; a bracket on the last step is
        // dropped by nameOf.
        String[] steps = steps(path);
        if (steps.length == 1) {
            find(steps);
            return;
        }
        String[] parentSteps = new String[steps.length - 1];
        System.arraycopy(steps, 0, parentSteps, 0, parentSteps.length);
        find(parentSteps).children.add(new Element(nameOf(steps[steps.length - 1])));
    }

    public void addNode(String path) {
        addElement(path);
    }

    /**
     * Sets the text of the element, or the attribute, that the path names; children are kept.
     */
    public void setValue(String path, String value) {
        // Only the first '@' splits the path: the part before it names the element, which is
        // created if missing, and the rest is the attribute name, as in "entry@xmlns:sdata".
        int at = path.indexOf('@');
        Element element = find(steps(at < 0 ? path : path.substring(0, at)));
        if (at < 0) element.text = value;
        else element.attributes.put(path.substring(at + 1), value);
    }

    private static String[] steps(String path) {
        return (path.startsWith("/") ? path.substring(1) : path).split("/");
    }

    private static String nameOf(String step) {
        int bracket = step.indexOf('[');
        return bracket < 0 ? step : step.substring(0, bracket);
    }

    private Element find(String[] steps) {
        if (root == null) root = new Element(nameOf(steps[0]));
        Element element = root;
        for (int i = 1; i < steps.length; i++) {
            String name = nameOf(steps[i]);
            int bracket = steps[i].indexOf('[');
            // A step without brackets means index 0; a non-numeric index makes Integer.parseInt
            // throw NumberFormatException.
            int index = bracket < 0 ? 0 : Integer.parseInt(steps[i].substring(bracket + 1, steps[i].indexOf(']')));
            List<Element> named = new ArrayList<Element>();
            for (Element child : element.children) {
                if (child.name.equals(name)) named.add(child);
            }
            // Appends siblings until the index exists: for "lines[2]" under a parent with one
            // lines child, two are added and the last one is returned.
            while (named.size() <= index) {
                Element created = new Element(name);
                element.children.add(created);
                named.add(created);
            }
            element = named.get(index);
        }
        return element;
    }

    private static String escape(String s) {
        // & is replaced first so the entities added by the later replacements are not escaped
        // again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void write(StringBuilder out, Element element, int depth) {
        if (formatted && depth > 0) out.append('\n').append("  ".repeat(depth));
        out.append('<').append(element.name);
        for (Map.Entry<String, String> attribute : element.attributes.entrySet()) {
            out.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
        }
        if (element.text.isEmpty() && element.children.isEmpty()) {
            out.append("/>");
            return;
        }
        out.append('>').append(escape(element.text));
        for (Element child : element.children) write(out, child, depth + 1);
        // The closing tag gets its own indented line only when children were written, so a
        // text-only element closes on the same line.
        if (formatted && !element.children.isEmpty()) out.append('\n').append("  ".repeat(depth));
        out.append("</").append(element.name).append('>');
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        if (root != null) write(out, root, 0);
        return out.toString();
    }
}
