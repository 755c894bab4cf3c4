/*
 * Keeps first and last in step: add links a new node after last, and remove walks from first to
 * unlink a node by identity; a node not in the list is ignored.
 */
package VallaVio;

/**
 * A singly linked list of values in insertion order.
 */
class LinkedChunkList {
    private Node first, last;

    static class Node {
        Object value;
        Node next;
    }

    public Node first() {
        return first;
    }

    public void add(Object value) {
        Node node = new Node();
        node.value = value;
        if (last == null) first = node;
        else last.next = node;
        last = node;
    }

    public void remove(Node node) {
        Node previous = null;
        for (Node n = first; n != null; previous = n, n = n.next) {
            if (n != node) continue;
            if (previous == null) first = n.next;
            else previous.next = n.next;
            // Removing the tail moves last back to its predecessor, or to null when the list
            // empties.
            if (last == n) last = previous;
            return;
        }
    }
}
