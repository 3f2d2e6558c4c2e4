/*
 * Binds rows of a card cursor into list items that show a title, a description and a tinted icon.
 * newView inflates each item and builds its ViewHolder once. bindView then reads the _id, title,
 * description, color_int and time_long columns and fills the held views. Items are recycled, so
 * every branch of bindView resets the visibility and touch listener it may have changed. The icon
 * carries a reusable ItemTag that bindView refreshes with the row's position, id, color and
 * modified time, so the owner's click and long-click listeners can act on that row.
 */
package app.zenvirex.cardlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import jp.gr.java_conf.yamato.android.zenvirex.R;

public class CardListAdapter extends CursorAdapter {

    /**
     * These are the three icon tints, each with alpha 220. The fragment's click handler compares
     * stored colors against these exact values to cycle them, so the values must stay identical on
     * both sides.
     */
    public static final int COLOR_RED = Color.argb(220, 255, 0, 110);
    public static final int COLOR_GREEN = Color.argb(220, 110, 255, 0);
    public static final int COLOR_BLUE = Color.argb(220, 0, 110, 255);
    public static final int DEFAULT_COLOR = COLOR_GREEN;

    private Context context;
    private LayoutInflater inflater;

    /**
     * This is the description line limit. updateMaxLines recomputes it each time an item view is
     * created.
     */
    private int maxLines;

    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    private boolean linkEnabled = false;

    private int titleStyle = Typeface.NORMAL;

    /**
     * Caches an item's child views in the root view's tag, so bindView does not repeat
     * findViewById on every bind.
     */
    static class ViewHolder {
        ViewGroup titleLayout;
        ViewGroup descriptionLayout;
        ImageView icon;
        TextView titleView;
        TextView descriptionView;
    }

    /**
     * Holds per-item state as the icon's tag. There is one instance per item view and it is
     * overwritten on each bind, so listeners must read it at the moment they are called.
     */
    public static final class ItemTag {
        public int position;
        public long id;
        public long modifiedTime;
        public int color;
    }

    public CardListAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Changes the typeface only when needed. With no current typeface, a non-NORMAL style is
     * applied to the default typeface. A NORMAL style resets the view to the default typeface.
     * Otherwise the current typeface is reused with the new style, but only if the style differs;
     * for example, a BOLD view given ITALIC gets setTypeface(boldTypeface, ITALIC). Throws on a
     * null view.
     */
    private void applyTitleStyle(TextView textView, int style) {
        if (textView == null) {
            throw new IllegalArgumentException("TextView null");
        } else {
            Typeface typeface = textView.getTypeface();
            if (typeface == null) {
                if (style != Typeface.NORMAL) {
                    textView.setTypeface(null,  style);
                }
            } else if (style == Typeface.NORMAL) {
                textView.setTypeface(null);
            } else if (style != typeface.getStyle()){
                textView.setTypeface(typeface,  style);
            }
        }
    }

    /**
     * Picks 4 lines in landscape and 10 otherwise, then divides by the font scale. The compound
     * assignment truncates to int, so portrait at scale 1.3 gives 10 / 1.3 = 7.69, stored as 7.
     */
    private void updateMaxLines() {
        maxLines = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? 4 : 10;
        maxLines /= context.getResources().getConfiguration().fontScale;
    }

    private void initViewHolder(View view) {
        updateMaxLines();

        ViewGroup titleLayout = view.findViewById(R.id.title_layout);
        ViewGroup descriptionLayout = view.findViewById(R.id.description_layout);
        ImageView icon = view.findViewById(R.id.icon);
        TextView titleView = view.findViewById(R.id.title);
        TextView descriptionView = view.findViewById(R.id.description);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.titleLayout = titleLayout;
        viewHolder.descriptionLayout = descriptionLayout;
        viewHolder.icon = icon;
        viewHolder.titleView = titleView;
        viewHolder.descriptionView = descriptionView;

        // Each icon gets its ItemTag here, once per view. bindView casts and mutates this tag, so
        // it must exist before the first bind.
        icon.setTag(new ItemTag());
        viewHolder.descriptionView.setMaxLines(maxLines);
        view.setTag(viewHolder);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Columns are looked up by name, so the cursor must supply _id, title, description,
        // color_int and time_long.
        final long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        boolean titleExists = title != null && title.length() > 0;
        boolean descrExists = description != null && description.length() > 0;
        int color = cursor.getInt(cursor.getColumnIndex("color_int"));
        if (color == Color.TRANSPARENT) { // Initial value
            // A stored 0 is both shown and tagged as green, so the fragment's color cycle starts
            // from green.
            color = DEFAULT_COLOR;
        }
        final long modifiedTime = cursor.getLong(cursor.getColumnIndex("time_long"));

        ViewHolder viewHolder = (ViewHolder)view.getTag();

        /* Title and Description */
        if (titleExists || descrExists) {
            if (titleExists) {
                viewHolder.titleView.setText(title);
                applyTitleStyle(viewHolder.titleView, titleStyle);
                viewHolder.titleLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.titleLayout.setVisibility(View.GONE);
            }

            if (descrExists) {
                if (linkEnabled) {
                    // Make hyperlinks
                    SpannableString spannable = SpannableString.valueOf(description);
                    // Linkify adds URL spans to the spannable in place. Setting the spannable
                    // rather than the plain string keeps those spans, which the touch listener
                    // then finds.
                    if (Linkify.addLinks(spannable, Linkify.ALL)) {
                        // Only when links exist
                        viewHolder.descriptionView.setOnTouchListener(linkTouchListener);
                        viewHolder.descriptionView.setText(spannable);
                    } else {
                        // In other cases
                        viewHolder.descriptionView.setOnTouchListener(null);
                        viewHolder.descriptionView.setText(description);
                    }
                } else {
                    // Clears any link touch listener that a recycled view kept from an earlier row
                    // with links.
                    viewHolder.descriptionView.setOnTouchListener(null);
                    viewHolder.descriptionView.setText(description);
                }
                viewHolder.descriptionLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.descriptionLayout.setVisibility(View.GONE);
            }
        } else {
            // When both texts are empty, the app name is shown as the title so the item is never
            // blank.
            viewHolder.titleView.setText(R.string.app_name);
            viewHolder.titleLayout.setVisibility(View.VISIBLE);
            viewHolder.descriptionLayout.setVisibility(View.GONE);
        }

        /* Icon */
        viewHolder.icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        viewHolder.icon.setOnClickListener(clickListener);
        viewHolder.icon.setOnLongClickListener(longClickListener);
        // The tag is updated in place rather than replaced. Its position is the cursor row index,
        // which the fragment later passes to the wrapping adapter's getItem.
        final ItemTag itemTag = (ItemTag)viewHolder.icon.getTag();
        itemTag.position = cursor.getPosition();
        itemTag.id = id;
        itemTag.color = color;
        itemTag.modifiedTime = modifiedTime;
    }

    /**
     * linkEnabled and titleStyle are read only in bindView, so changes appear only after items are
     * rebound.
     */
    public void setLinkEnabled(boolean enabled) {
        this.linkEnabled = enabled;
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    public void setTitleStyle(int style) {
        titleStyle = style;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.list_item_card, parent, false);
        initViewHolder(view);
        return view;
    }

    /**
     * Maps a touch point to a character offset and looks for a ClickableSpan there. If one covers
     * it, both DOWN and UP are consumed and the span's onClick fires only on UP. Any other touch
     * returns false and passes on to normal handling.
     */
    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener linkTouchListener = new View.OnTouchListener() {

        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;

            TextView textView = (TextView)v;
            CharSequence text = textView.getText();
            Spannable sText = Spannable.Factory.getInstance().newSpannable(text);
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int)event.getX();
                int y = (int)event.getY();

                // Converts view coordinates to layout coordinates by removing padding and adding
                // scroll. For example, a touch at x=50 with 16 of left padding and no scroll
                // becomes x=34.
                x -= textView.getTotalPaddingLeft();
                y -= textView.getTotalPaddingTop();

                x += textView.getScrollX();
                y += textView.getScrollY();

                Layout layout = textView.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // getOffsetForHorizontal snaps a tap beyond a line's end to that line's last
                // character. This check ignores taps in the empty area right of the text.
                if (x < layout.getLineMax(line)) {
                    ClickableSpan[] links = sText.getSpans(off, off, ClickableSpan.class);

                    if (links.length != 0) {
                        if (action == MotionEvent.ACTION_UP) {
                            links[0].onClick(textView);
                        }
                        result = true;
                    }
                }
            }

            return result;
        }
    };
}
