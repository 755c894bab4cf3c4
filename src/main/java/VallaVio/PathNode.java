/*
 * Holds a tree of named text nodes, where each node links its children as a doubly linked sibling
 * chain between firstChild and lastChild, and resolves path expressions against it. Nodes are
 * joined with addChild, which sets the parent and appends. Both select methods consume one step
 * per level and recurse into the node they find. The StringTokenizer form handles ".", "..", a
 * root flag and one- or zero-based indexes, while the PathStep form treats "@" and "$" as the
 * current node and counts from zero.
 */
package VallaVio;

import java.util.StringTokenizer;
import java.util.Vector;

public class PathNode extends PathNodeBase {
	/**
	 * Sibling links among one parent's children; parent is set by addChild and followed by ".."
	 * steps.
	 */
	private PathNode parent, previous, next, firstChild, lastChild;

	StringBuffer text;
	int start, end, depth;
	
	/**
	 * Counts every child added, whatever its name, so the index bounds in select cover all
	 * children rather than only those matching the alias.
	 */
	private int childCount = 0;
	private String name;
	/**
	 * Written by select on the node it returns: either the predicate's number as written, or
	 * childCount minus k for last()-k.
	 */
	private int position = 0;
	private int index;

	public PathNode() {
		this.text = new StringBuffer();
		this.index = 0;
		this.name = "";
	}
	
	public PathNode (PathNode parent, int startpoint) {
		this(parent, "", startpoint);
	}
	
	/**
	 * start and depth both take startpoint.
	 */
	public PathNode (PathNode parent, String name, int startpoint) {
		this.text = new StringBuffer();
		this.index = 0;
		this.name = name;
		this.parent = parent;
		this.start = startpoint;
		this.depth = startpoint;

	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public PathNode getParent() {
		return parent;
	}
	
	public int getChildCount() {
		return childCount;
	}
	
	/**
	 * Returns detached copies holding only name, start and text, with no parent or links, so
	 * changing them does not touch this tree.
	 */
	public Vector getChildren() {
		Vector v = new Vector(childCount);
		PathNode n = this.firstChild;
		while(n!=null) {
			PathNode copy = new PathNode(null, n.name, n.start);
			copy.setText(n.getText());
			v.add(copy);
			n = n.next;
		}

		return(v);
	}
	
	/**
	 * Each call consumes one token; on root calls the alias is also matched against this node
	 * itself further down.
	 */
	public PathNode select(StringTokenizer tokens, boolean root, boolean zeroBased) {
		PathNode found = null;
		String alias = tokens.nextToken();
		if(alias.equals(".")) found = this;
		else if(alias.equals("..")) found = parent;
		else {
			int p = 0;
				
			String predicate = "";
	            if((p = alias.indexOf('[')) > -1) {
	                predicate = alias.substring(p+1, alias.indexOf(']', p)).trim();
	                alias = alias.substring(0, p).trim();
	            }
            		
            	// A predicate on a childless non-root node falls through to the plain name search
            	// below and finds nothing.
            	if(predicate.length() > 0 && this.firstChild != null) {
            		if(!isNumeric(predicate)) {
                		// For last()-k the walk starts at lastChild and skips k matching siblings.
                		// Example: over children item, other, item, item[last()-1] gives k 1,
                		// skips the last item, passes other and stops at the first item, whose
                		// position becomes 3 - 1 = 2. Text after the dash that is not digits gives
                		// null.
                		if(predicate.startsWith("last()")) {
                			int count = 0;
                			int dash = 0;
                			if((dash = predicate.indexOf('-')) > -1) {
                				String v = predicate.substring(dash + 1).trim();
                				if(!isNumeric(v)) return(null);
                				else count = parseInt(v);
                			}
                			int pos = lastChild.parent.childCount - count;
                			PathNode temp = this.lastChild;
                			while(temp != null) {
                				if(temp.matchesName(alias))
                					if(count == 0)
                						break;
                					else
                						count--;
                				temp = temp.previous;
                			}
                			
                			if(temp == null) return(null);
                			temp.position = pos;
                        	found = temp;
                		} else return(null);            			
            		} else {
            			// zeroBased shifts the index up by one, and the bound is 1..childCount. In
            			// root mode only index 1 passes and nothing is searched, leaving the match
            			// to the check on this node. Otherwise matching siblings are counted down
            			// from firstChild: item[2] over item, other, item stops at the second
            			// item. Zero-based item[1] lands there too, with position 1, since the
            			// stored position is the predicate as written.
            			int index = parseInt(predicate);
                    	if(zeroBased) index++;
                    	if(index < 1 || index > childCount) return(null);
                    	else if(root) {
                			if(index != 1) return(null);
                    	} else {
                    		PathNode temp = this.firstChild;
                    		while(temp != null) {
                    			if(temp.matchesName(alias)) index--;
                    			if(index == 0) break;
                    			temp = temp.next;
                    		}

                			if(temp == null) return(null);
                			temp.position = parseInt(predicate);
                        	found = temp;
                    	}
            		}
            	}
            	else if(!root) {
            		PathNode temp = this.firstChild;
            		while(temp != null) {
            			if(temp.matchesName(alias)) break;
            			temp = temp.next;
            		}
            		found = temp;            		
            	}
        }
		// A root call accepts this node when its own name matches, overriding any child found
		// above.
		if(root && matchesName(alias)) found = this;
			
		// Remaining tokens are resolved from the found node as non-root steps; a miss at any level
		// returns null.
		if(tokens.hasMoreTokens() && found!=null) return(found.select(tokens, false, zeroBased));
		else return(found);
	}
	
	public PathNode select(PathStep step) {
		PathNode found = null;
		String alias = step.getText();
		// ".." gives null here, so this form never moves to the parent.
		if(alias.equals("@") || alias.equals("$")) found = this;
		else if(alias.equals("..")) found = null;
		else {
			int p = 0;
				
			String predicate = "";
	            if((p = alias.indexOf("[")) > -1) {
	                predicate = alias.substring(p+1, alias.indexOf("]", p)).trim();
	                alias = alias.substring(0, p).trim();
	            }
            	
            	if(predicate.length() > 0 && this.firstChild != null) {
            		// Indexes here run from 0 to childCount-1, and matching siblings are counted
            		// until the index drops below zero. Example: item[1] over item, other, item
            		// reaches -1 at the second item, whose position becomes 1.
            		if(isNumeric(predicate)) {
            			int index = parseInt(predicate);
                    	if(index < 0 || index >= childCount) return(null);
                    		PathNode temp = this.firstChild;
                    		while(temp != null) {
                    			if(temp.matchesName(alias)) index--;
                    			if(index < 0) break;
                    			temp = temp.next;
                    		}

                			if(temp == null) return(null);
                			temp.position = parseInt(predicate);
                        	found = temp;
            		} else {
                		if(predicate.startsWith("last()")) {
                			int count = 0;
                			int dash = 0;
                			if((dash = predicate.indexOf("-")) > -1) {
                				String v = predicate.substring(dash + 1).trim();
                				if(!isNumeric(v)) return(null);
                				else count = parseInt(v);
                			}
                			int pos = lastChild.parent.childCount - count;
                			PathNode temp = this.lastChild;
                			while(temp != null) {
                				if(temp.matchesName(alias))
                					if(count == 0)
                						break;
                					else
                						count--;
                				temp = temp.previous;
                			}
                			
                			if(temp == null) return(null);
                			temp.position = pos;
                        	found = temp;
                		} else return(null);            			
            		}
            	}
            	else {
                		PathNode temp = this.firstChild;
                		while(temp != null) {
                			if(temp.matchesName(alias)) break;
                			temp = temp.next;
                		}
                		found = temp;
            	}
        }
			
		// Continues from the found node with the same step object while step.hasNext() reports
		// more.
		if(step.hasNext() && found!=null) return(found.select(step));
		else return(found);
	}
	
	public boolean matchesName(String input) {
		// Matching is case-insensitive; an empty alias or "*" matches any node.
		if(input.length() == 0 || input.equals("*")) return(true);
		return(name.equalsIgnoreCase(input));
	}

	private static boolean isNumeric(String s) {
		
		// True for an empty string, so last()- with nothing after the dash acts as last().
		for(int i = 0; i < s.length(); i++) 
			if(!Character.isDigit(s.charAt(i))) return(false);
		return(true);
	}
	
	private static int parseInt(String s) {
		// Accumulates decimal digits without an overflow check, so very long digit strings wrap
		// around int.
		int val = 0;
		for(int i = 0; i < s.length(); i++) 
			val = (10 * val) + (s.charAt(i)-'0');
		return(val);
	}
	
	public void addChild(PathNode node) {
		// Parent is set before linking so ".." can reach it, and appending after lastChild keeps
		// children in insertion order.
		node.parent = this;
		insertAfter(this.lastChild, node);	
	}

	private void insertAfter(PathNode after, PathNode node) {
		// Counted before linking, including the prepend case.
		childCount++;
		// With no anchor the node goes in at the front, through prependChild.
		if(firstChild == null || lastChild == null || after == null) {
			prependChild(node);
			return;		
		}
		// When the anchor is the last child, the new node becomes lastChild; firstChild is
		// unchanged.
		PathNode next = after.next;
		after.next = node;
		node.previous = after;
		node.next = next;
		if(next == null) lastChild = node;
		return;
	}
	
	private void prependChild(PathNode node) {
		// The first node becomes both ends of the chain; later prepends leave lastChild as it is.
		if (firstChild == null) {
			lastChild = node;
			firstChild = node;
			node.next = null;
			node.previous = null;
		} else {
			node.next = firstChild;
			firstChild.previous = node;
			firstChild = node;
		}
	}
	
	public String getText() {
		return(text.toString());
	}
	
	public void setText(String s) {
		// Reuses the node's buffer, replacing its previous text.
		text.setLength(0);
		text.append(s);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return(super.clone());
	}
}
