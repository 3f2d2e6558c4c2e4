/*
 * Tree node contract: children by iteration, a parent and depth, visitor dispatch, and an active
 * state.
 */
package jp.gr.java_conf.yamato.utils.node;

public interface Node extends Iterable<Node> {

	public boolean isInactive();

	public boolean hasChildren();

	public void setDepth(int val);

	public void accept(Visitor visitor);

	public int getDepth();

	public Node getParent();

	public void setParent(Node node);

	public void activate();

	public void deactivate();

	public boolean isActive();

}
