package jp.gr.java_conf.yamato.android.uilib.adapter;

import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A ListAdapter that can arrange items.<br>
 * If you want to make sure the ID is not changed even after changing the item positions,
 * you can use ArrangeProviderAdapter with CursorAdapter.
 * From the reference of CursorAdapter:<br>
 *  Note that this will create a unique id from the _id column of the cursor. If the cursor
 *  is backed by a SQLite database then the _id column should be present there and the row
 *  id values will be unique for each record. But this may not be the case in other cases
 *  (for data coming from a content provider for example). If a unique id cannot be obtained
 *  from the cursor then consider using a different adapter or overriding hasStableIds().
 *
 * @param <T> type of data
 */
public class ArrangeListAdapter<T> extends ArrangeBase<T> implements ListAdapter {
    /**
     * Positions given to this adapter are display positions and go through arrangement to find the
     * wrapped adapter's position.
     */
    protected ListAdapter wrapped;
    protected ArrangeMap arrangement;
    /**
     * The arrangement is sized once here, so the wrapped adapter must keep this count; getView
     * checks it.
     */
    protected int originalCount;

    /**
     * Constructs this and sets the wrapped ListAdapter as the target.
     *
     * @param listAdapter	ListAdapter that is to be wrapped
     * @exception IllegalArgumentException	If the ListAdapter is null.
     */
    public ArrangeListAdapter(ListAdapter listAdapter) {
        super();
        if (listAdapter == null) throw new IllegalArgumentException("adapter is null");
        this.wrapped = listAdapter;
        this.originalCount = listAdapter.getCount();
        // Starts as the identity order, so display matches the wrapped adapter until something
        // moves.
        this.arrangement = new ArrangeMapImpl(originalCount);
    }

    /**
     * Returns the value of the wrapped ListAdapter.
     */
    public boolean areAllItemsEnabled() { return wrapped.areAllItemsEnabled(); }

    /**
     * Always throws IllegalStateException as you cannot add or remove items from
     * in ArrangeListAdapter. Use original ListAdapter methods instead.
     */
    @Override
    public T removeItem(int position) {
        throw new IllegalStateException();
    }

    /**
     * Notifies this that the arrangement is moved.
     *
     * @param first
     */
    @Override
    public void movePosition(int first, int second) {
        Log.d("ArrangeListAdapter", "movePosition from, to =" + first + ", " + second);
        // Reorders the display immediately; the listener then hears the same display positions.
        arrangement.move(first, second);
        if (listener != null) listener.onMoved(first, second);
    }

    /**
     * Notifies this that the arrangement has begun to move a position.
     *
     * @param position
     */
    @Override
    public void notifyMoveStarted(int position) {
        Log.d("ArrangeListAdapter", "notifyMoveStarted: first = " + position);
        if (listener != null) listener.onMoveStarted(position);
    }


    /**
     * Notifies this that the arrangement has finished to move a position.
     *
     * @param first
     * @param second
     */
    @Override
    public void notifyMoveFinished(int first, int second) {
        Log.d("ArrangeListAdapter", "notifyMoveFinished: first, last = " + first + ", " + second);
        if (listener != null) listener.onMoveFinished(first, second);
    }

    @Override
    public int getCount() {
        // Count comes from the wrapped adapter, not the arrangement; the two agree only while the
        // count is unchanged.
        return wrapped.getCount();
    }

    @Override
    public T getItem(int position) {
        return (T) wrapped.getItem(arrangement.get(position));
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(arrangement.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(arrangement.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A count change means arrangement no longer maps every position, so rendering stops here
        // instead of showing wrong rows.
        if (wrapped.getCount() != originalCount) throw new IllegalStateException(
                "Use Arrangeable method instead of your Adapter method");

        return wrapped.getView(arrangement.get(position), convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return wrapped.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        return wrapped.isEnabled(arrangement.get(position));
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers attach to the wrapped adapter, so its data changes reach the list directly.
        wrapped.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        wrapped.unregisterDataSetObserver(observer);
    }

}
