/*
 * Walks a tree depth first from the node it is first given, asks the subclass's matches about each
 * node, and gathers hits into collected according to an integer mode. The same instance carries
 * nesting, pending, buffer and finished across the recursive accept calls, so each instance serves
 * one walk. Once finished is set, later visits do nothing.
 */
package jp.gr.java_conf.yamato.utils.node;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SelectingVisitor implements Visitor {

	private final List<Node> collected = new ArrayList<Node>();

	private boolean stopAtActive;
	/**
	 * nesting is how many levels below the starting node the current visit is.
	 */
	private int mode, nesting;
	private boolean first, finished, pending;
	private int pendingDepth, maxDepth;
	private List<Node> buffer;

	public SelectingVisitor(int mode) {
		this(mode, false);
	}

	public SelectingVisitor(int mode, boolean stopAtActive) {
		this.stopAtActive = stopAtActive;
		this.mode = mode;
		this.nesting = 0;
		this.first = true;
		this.finished = false;
		pending = false;
		pendingDepth = 0;
		maxDepth = 0;
		buffer = new ArrayList<Node>();
	}

	// these modes skip the starting node and look only at its direct children
	private boolean isBufferMode() {
		return mode == 20
				|| mode == 21;
	}

	@Override
	public void visit(Node node) {
		if (finished)
			return;

		boolean selected = false;
		// In modes 20 and 21 the starting node is never tested.
		if (!first || !isBufferMode()) {
			selected = matches(node);
		}

		if (first)
			first = false;

		if (selected) {
			switch (mode) {
			case 0:
				collected.add(node);
				break;
			case 1:
				// collect without descending into the node
				collected.add(node);
				return;
			// Mode 12 buffers the selected nodes at the deepest level seen since the first hit; a
			// deeper hit empties the buffer.
			case 12:
				if (!pending) {
					pending = true;
					maxDepth = pendingDepth = nesting;
					buffer.clear();
					buffer.add(node);
				} else {
					if (nesting > maxDepth) {
						maxDepth = nesting;
						buffer.clear();
					}
					if (nesting == maxDepth) {
						buffer.add(node);
					}
				}
				break;
			case 2:
				if (!pending) {
					pending = true;
					maxDepth = pendingDepth = nesting;
					buffer.clear();
					buffer.add(node);
				} else {
					if (nesting > maxDepth) {
						maxDepth = nesting;
						buffer.clear();
					}
					if (nesting == maxDepth) {
						buffer.add(node);
					}
				}
				break;
			// Modes 10 and 11 keep only the first match and stop the walk.
			case 10:
			case 11:
				collected.add(node);
				finished = true;
				return;
			case 20:
				collected.add(node);
				break;
			case 21:
				collected.add(node);
				finished = true;
				return;
			default:
				throw new IllegalArgumentException("wrong mode setting");
			}
		}

		boolean hasChildren = node.hasChildren();

		// An active node is still tested, but its children are skipped.
		if (stopAtActive && node.isActive())
			hasChildren = false;
		if (isBufferMode() && nesting > 0)
			hasChildren = false;

		if (hasChildren) {
			Iterator<Node> iter = node.iterator();
			while (iter.hasNext()) {
				Node child = iter.next();
				nesting += 1;
				child.accept(this);
				nesting -= 1;
			}
		}

		if (pending && selected) {
			switch (mode) {
			case 2:
				collected.addAll(buffer);
				maxDepth = nesting;
				buffer.clear();
				if (nesting == pendingDepth)
					pending = false;
				break;
			case 12:
				// As in mode 2, tracking ends only back at the node that started it.
				if (nesting == pendingDepth) {
					// E.g. hits at nesting 0, at 1 under it and at 2 under that end with only the
					// nesting-2 node collected.
					if (buffer.size() > 0) {
						collected.add(buffer.get(0));
					}
					pending = false;
					finished = true;
				}
				break;
			}
		}
	}

	protected abstract boolean matches(Node node);

	public List<Node> getCollected() {
		return new ArrayList<Node>(collected);
	}

	public boolean hasCollected() {
		return collected.size() > 0;
	}

}
