/*
 * Keeps a node's children under keys, in a map made by createMap on the first put, and attaches or
 * detaches each child by setting its parent and depth. Iteration runs over the map's values, so
 * with the default LinkedHashMap children come in first-insertion order.
 */
package jp.gr.java_conf.yamato.utils.node;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapNode<K> extends NodeBase {

	private Map<K, Node> children;

	private void ensureMap() {
		if (children == null)
			children = createMap();
	}

	@Override
	public int childCount() {
		return children != null ? children.size() : 0;
	}

	/**
	 * Subclasses may return another map type; it is called once, on the first put.
	 */
	protected Map<K, Node> createMap() {
		return new LinkedHashMap<K, Node>();
	}

	public Node put(K key, Node node) {
		// Throws IllegalStateException if the node already has a parent, before the map changes.
		node.setParent(this);
		node.setDepth(getDepth() + 1);
		ensureMap();
		// A replaced node is detached, as removeChild does.
		Node previous = children.put(key, node);
		if (previous != null && previous != node) {
			previous.setParent(null);
			previous.setDepth(0);
		}
		return previous;
	}

	/**
	 * Returns null both for an absent key and when no child was ever added.
	 */
	public Node removeChild(K key) {
		if (children != null) {
			Node node = children.remove(key);
			if (node != null) {
				node.setParent(null);
				node.setDepth(0);
				return node;
			}
		}
		return null;
	}

	@Override
	public Iterator<Node> iterator() {
		if (children != null) {
			return children.values().iterator();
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
}
