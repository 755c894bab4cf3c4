/*
 * Builds a small tree, Lines holding two Row nodes that each have Commodity and Qty leaves, and
 * selects nodes from it with two path forms. One is a "/"-split StringTokenizer passed to select
 * with two flags, the other a PathStep string starting with "$". The cases cover indexes by name
 * or by position, 1- or 0-based, last() and last()-1, "." and "..", names matched
 * case-insensitively in the tokenized form, and null when nothing matches.
 */
package VallaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.StringTokenizer;
import org.junit.jupiter.api.Test;

class PathNodeTest {
    private static PathNode leaf(String name, String text) {
        // The parent is given as null; addChild attaches the node later.
        PathNode node = new PathNode(null, name, 0);
        node.setText(text);
        return node;
    }

    private static PathNode row(String commodity, String qty) {
        PathNode row = new PathNode(null, "Row", 0);
        row.addChild(leaf("Commodity", commodity));
        row.addChild(leaf("Qty", qty));
        return row;
    }

    private static PathNode lines() {
        PathNode lines = new PathNode(null, "Lines", 0);
        lines.addChild(row("C1", "2"));
        lines.addChild(row("C2", "3"));
        return lines;
    }

    private static String text(PathNode node) {
        return node == null ? null : node.getText();
    }

    private static PathNode select(PathNode root, String path, boolean zeroBased) {
        // StringTokenizer skips the empty token before the leading "/", so the first token is
        // Lines, which names the root itself.
        return root.select(new StringTokenizer(path, "/"), true, zeroBased);
    }

    @Test
    void selectsByTokenizedPath() {
        PathNode lines = lines();
        // With 1-based indexes, Row[2] is the second row and [2] its second child, Qty, which
        // holds "3".
        assertEquals("3", text(select(lines, "/Lines/Row[2]/[2]", false)));
        // With zeroBased true, Row[1] is already the second row.
        assertEquals("3", text(select(lines, "/Lines/Row[1]/Qty", true)));
        assertEquals("C1", text(select(lines, "/Lines/row/commodity", false)));
        assertEquals("C2", text(select(lines, "/Lines/Row[last()]/Commodity", false)));
        assertEquals("C1", text(select(lines, "/Lines/Row[last()-1]/Commodity", false)));
        assertEquals("C1", text(select(lines, "/Lines/./Row/Commodity", false)));
        assertSame(lines, select(lines, "/Lines/Row/..", false));
        // The child count is still 2, so selecting does not add nodes to the tree.
        assertEquals(2, lines.getChildCount());
    }

    @Test
    void tokenizedPathThatMatchesNothingGivesNull() {
        PathNode lines = lines();
        assertNull(select(lines, "/Lines/Nope[1]", false));
        assertNull(select(lines, "/Lines/Nope[last()]", false));
        assertNull(select(lines, "/Lines/Row[3]", false));
        assertNull(select(lines, "/Lines/Row/Nope", false));
        // first() is not recognised and gives null rather than an exception.
        assertNull(select(lines, "/Lines/Row[first()]", false));
    }

    @Test
    void selectsByPathStep() {
        PathNode lines = lines();
        // PathStep indexes count from 0, so Row[0] is the first row.
        assertEquals("C1", text(lines.select(new PathStep("$/Row[0]/Commodity"))));
        assertEquals("3", text(lines.select(new PathStep("$/Row[last()]/Qty"))));
        assertEquals("C2", text(lines.select(new PathStep("$/Row[1]/[0]"))));
        assertSame(lines, lines.select(new PathStep("$")));
    }

    @Test
    void pathStepThatMatchesNothingGivesNull() {
        PathNode lines = lines();
        assertNull(lines.select(new PathStep("$/Nope[last()]")));
        assertNull(lines.select(new PathStep("$/Nope[0]")));
        assertNull(lines.select(new PathStep("$/Row[2]")));
        // ".." from the root has nowhere to go and gives null.
        assertNull(lines.select(new PathStep("$/..")));
    }
}
