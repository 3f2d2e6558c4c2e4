/*
 * Shows the nodes collected by TreeNodeAdapter as one list row each, indenting every row by the
 * node's depth. getView reuses or inflates the row and finds its TextView. In mode 0 it prefixes
 * the label with indentString once per depth level; in mode 1 it widens the start padding and can
 * set an icon from iconProvider. The start side is the right in a right-to-left layout on API 17
 * and later, and the left otherwise.
 */
package jp.gr.java_conf.yamato.android.uilib.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import file.walk.FileNode;
import jp.gr.java_conf.yamato.utils.node.Node;

public class IndentedNodeAdapter extends TreeNodeAdapter {
    public interface IconProvider {
        int getIcon(Node node, boolean isHidden);
    }

    private LayoutInflater inflater;
    private int itemLayout;
    private int textViewId = 0;
    private int indentMode = 0; //0: fill with indent string mode, 1: pad with padding size
    private String indentString = "  ";
    private int indentDp = 12; //padding size to indent

    private IconProvider iconProvider = null;
    /**
     * Start padding in pixels, read from the first row view; indent offsets are added to this base
     * rather than to a row's current padding.
     */
    private int indentBase;
    private float density;
    private boolean paddingInitialized;

    public IndentedNodeAdapter(Context context, int itemLayout, int textViewId, Node root) {
        super(root);
        inflater = LayoutInflater.from(context);
        this.itemLayout = itemLayout;
        this.textViewId = textViewId;
        density = context.getResources().getDisplayMetrics().density;
        paddingInitialized = false;
    }

    public IndentedNodeAdapter(Context context, int itemLayout, Node root) {
        this(context, itemLayout, 0, root);
    }

    public void setIconProvider(IconProvider iconProvider) {
        this.iconProvider = iconProvider;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        TextView text;

        if (convertView == null) {
            view = inflater.inflate(itemLayout, parent, false);
        }
        else {
            view = convertView;
        }
        // Read only once because mode 1 overwrites the padding of rows that get recycled, and
        // reading it on every call would stack one indent on top of another.
        if (!paddingInitialized) {
            indentBase = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    && view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                    ? view.getPaddingRight() : view.getPaddingLeft();
            paddingInitialized = true;
        }

        try {
            // A textViewId of 0 means the root of the inflated layout is itself the TextView.
            if (textViewId == 0) {
                text = (TextView) view;
            } else {
                text = (TextView) view.findViewById(textViewId);
            }
        } catch (ClassCastException e) {
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }
        Node item = getItem(position);
        int depth = item.getDepth();
        // Only FileNode items can count as hidden; the flag is passed to iconProvider to choose an
        // icon.
        boolean hidden = item instanceof FileNode && ((FileNode)item).isHidden();

        // Only modes 0 and 1 are handled; with any other value the row is returned without its
        // text being set.
        switch (indentMode) {
            case 0:
                StringBuilder sb = new StringBuilder();
                // Depth 2 with the default two-space string puts four spaces before the label.
                for (int i = 0; i < depth; i++)	sb.append(indentString);
                text.setText(sb.toString() + item.toString());
                break;
            case 1:
                int left = view.getPaddingLeft();
                int top = view.getPaddingTop();
                int right = view.getPaddingRight();
                int bottom = view.getPaddingBottom();
                // Example: base 8 px, density 2.0, depth 3 gives 8 + 12 * 2.0 * 3 = 80 px.
                int offset = (int)(indentBase + indentDp * density * depth);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                        && view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    right = offset;
                }
                else {
                    left = offset;
                }
                view.setPadding(left, top, right, bottom);
                text.setText(item.toString());
                // The icon goes on the same side as the added padding; with no provider, the
                // TextView's compound drawables are cleared.
                if (iconProvider != null)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                            && view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                        text.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                iconProvider.getIcon(item, hidden), 0);
                    else
                        text.setCompoundDrawablesWithIntrinsicBounds(
                                iconProvider.getIcon(item, hidden), 0, 0, 0);
                else
                    text.setCompoundDrawables(null, null, null, null);
        }

        return view;
    }

    public void setIndentMode(int mode) {
        indentMode = mode;
    }
}
