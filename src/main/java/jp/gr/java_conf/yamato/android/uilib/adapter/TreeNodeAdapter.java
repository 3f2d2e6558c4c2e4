package jp.gr.java_conf.yamato.android.uilib.adapter;

import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.List;

import jp.gr.java_conf.yamato.utils.node.Node;
import jp.gr.java_conf.yamato.utils.node.SelectingVisitor;
import jp.gr.java_conf.yamato.utils.node.VisitorException;

/**
 * A BaseAdapter that use an object extending {@link Node} as an item to display.<br>
 * Function：<br>
 * <table border = "1">
 * <tr><td>Handles Nodes and its descendant Nodes.</td><td></td></tr>
 * <tr><td>You can set and replace the root Node of displaying Nodes</td><td></td></tr>
 * </table>
 */
public abstract class TreeNodeAdapter extends BaseAdapter {
    /**
     * Interface for callback that the root node is changed.
     */
    public interface RootChangeListener {
        /**
         * Called when the root node is changed.
         * @param before	an object before change
         * @param after		an object after change
         */
        void onRootChanged(Node before, Node after);
    }
    private List<Node> items;
    private Node root;
    private boolean showAll;
    {
        showAll = true;
    }
    private RootChangeListener listener = null;

    /**
     * Constructs this and sets a node to get the list of Nodes from.
     */
    public TreeNodeAdapter(Node root) {
        super();
        this.root = root;
        this.refresh();
    }

    /**
     * Refreshes the list of Nodes based on the root Node.
     * If there is no valid root Node, removes all Nodes.
     *
     * @return true if the list was collected from the root Node
     */
    public boolean refresh() {
        if (root != null) {
            // The 0 and showAll arguments are passed as they stand; matches() returning true
            // collects every node visited.
            SelectingVisitor visitor = new SelectingVisitor(0, showAll) {
                @Override
                protected boolean matches(Node n) {
                    return true;
                }
            };

            try {
                root.accept(visitor);
                items = visitor.getCollected();
                // Observers are notified only after a successful walk; a VisitorException keeps
                // the previous items and returns false.
                notifyDataSetChanged();
                return true;
            } catch (VisitorException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            // emptyList is immutable, but clear() on it is a no-op when empty, so a second refresh
            // with a null root does not fail.
            if (items != null) items.clear();
            else items = Collections.emptyList();
            notifyDataSetChanged();
            return false;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public Node getItem(int position) {
        return items.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across refreshes.
        return position;
    }
    public Node getRoot() {
        return root;
    }

    public void setRoot(Node root) {
        this.root = root;
        refresh();
    }

    public void setListener(RootChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the root Node to the specified node.
     *
     * @param node to be a new root Node
     * @return the previous root Node
     */
    public Node replaceRoot(Node node) {
        Node previous = root;
        // The listener runs before the root changes, so getRoot() inside the callback still
        // returns the old root.
        if (listener != null) listener.onRootChanged(previous, node);
        setRoot(node);
        return previous;
    }

}
