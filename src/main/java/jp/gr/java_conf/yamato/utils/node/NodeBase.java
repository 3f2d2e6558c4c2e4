/*
 * Holds the state shared by node types: parent, depth, active, selected and excluded marks, and an
 * int of bit flags. Selection and exclusion steer activation, so a selected node cannot be
 * deactivated and an excluded one cannot be activated. setDepth recurses through iterator, so
 * subclasses pass depth down the whole subtree.
 */
package jp.gr.java_conf.yamato.utils.node;

import java.util.Iterator;

public abstract class NodeBase implements Node {

	private Node parent = null;
	private int depth = 0;
	private boolean active = false;
	private boolean selected = false;
	private boolean excluded = false;
	private int flags = 0;

	public boolean canActivate() {
		return !excluded && !active;
	}

	public boolean canDeactivate() {
		return !selected && active;
	}

	/**
	 * True if any bit of flag is set, e.g. flags 6 with flag 3 gives 6 & 3 = 2, so true.
	 */
	public boolean hasFlag(int flag) {
		return (flag & flags) != 0;
	}

	public abstract int childCount();

	public boolean isRoot() {
		return parent == null;
	}

	public final boolean isInactive() {
		return !active;
	}

	public void setSelected(boolean val) {
		selected = val;
		if (val) {
			// Excluded must be cleared first, since canActivate refuses an excluded node.
			excluded = false;
			activate();
		}
	}

	public void setExcluded(boolean val) {
		excluded = val;
		if (val) {
			// Selected must be cleared first, since canDeactivate refuses a selected node.
			selected = false;
			deactivate();
		}
	}

	public void clearFlags(int flags) {
		this.flags = this.flags & ~flags;
	}

	public void addFlags(int flags) {
		this.flags = this.flags | flags;
	}

	@Override
	public void setDepth(int val) {
		depth = val;

		Iterator<Node> iter = iterator();
		while (iter.hasNext()) {
			iter.next().setDepth(depth + 1);
		}
	}

	@Override
	public final void accept(Visitor visitor) {
		visitor.visit(this);
	}

	@Override
	public final int getDepth() {
		return depth;
	}

	@Override
	public final Node getParent() {
		return parent;
	}

	@Override
	public final void setParent(Node node) {
		// A parent is set only when none is held; passing null detaches.
		if (node == null || parent == null) {
			parent = node;
		} else {
			throw new IllegalStateException("parent already set");
		}
	}

	@Override
	public void activate() {
		if (canActivate())
			active = true;
	}

	@Override
	public void deactivate() {
		if (canDeactivate())
			active = false;
	}

	@Override
	public final boolean isActive() {
		return active;
	}

	@Override
	public final boolean hasChildren() {
		return childCount() > 0;
	}

}
