/*
 * Keeps a node's children in an insertion-ordered list, created on the first addChild, and
 * attaches or detaches each child by setting its parent and depth. Iteration and sort work over
 * that list, and with no list yet, iteration is simply empty.
 */
package jp.gr.java_conf.yamato.utils.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ListNode extends NodeBase {

	private List<Node> children;

	@Override
	public int childCount() {
		return children != null ? children.size() : 0;
	}

	public boolean addChild(Node node) {
		// Throws IllegalStateException if the node already has a parent, before the list is
		// touched.
		node.setParent(this);
		node.setDepth(getDepth() + 1);
		if (children == null)
			children = new ArrayList<Node>();
		return children.add(node);
	}

	public boolean removeChild(Node node) {
		if (children != null && children.remove(node)) {
			node.setParent(null);
			node.setDepth(0);
			return true;
		}
		return false;
	}

	@Override
	public Iterator<Node> iterator() {
		if (children != null) {
			return children.iterator();
		} else {
			return new Iterator<Node>() {

				@Override
				public boolean hasNext() {
					return false;
				}

				@Override
				public Node next() {
					return null;
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}
	}

	public void sort(Comparator<? super Node> c) {
		if (children != null)
			Collections.sort(children, c);
	}
}
