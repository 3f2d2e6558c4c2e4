/*
 * Keeps a list that maps each display position to an original item index, starting as 0, 1, ...,
 * n-1 and reordered by move, while add and remove renumber the stored indexes so they stay 0 to
 * size-1 with no gaps.
 */
package jp.gr.java_conf.yamato.android.uilib.adapter;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * ArrangeMap implementation.
 */
public class ArrangeMapImpl implements ArrangeMap {
    private static final long serialVersionUID = -2826424086415134834L;
    private List<Integer> mList;

    /**
     * Constructs an empty list.
     */
    public ArrangeMapImpl() {
        init(0);
    }
    /**
     * Constructs an ArrangmentMap[0, 1, 2, ..., count - 1].
     */
    public ArrangeMapImpl(int count) {
        init(count);
    }

    /**
     * Constructs an ArrangeMap from a specified list.
     */
    public ArrangeMapImpl(List<Integer> list) {
        // Keeps the given list itself rather than a copy, so changes made through either reference
        // are seen by both.
        mList = list;
    }

    private void init(int count) {
        mList = new LinkedList<Integer>();
        for (int i = 0; i < count; i++)	add();
    }

    @Override
    @SuppressWarnings("boxing")
    public void add() {
        mList.add(mList.size());
    }

    @Override
    @SuppressWarnings("boxing")
    public void add(int i) {
        ListIterator<Integer> iterator = mList.listIterator();
        Integer index;
        while (iterator.hasNext()) {
            index = iterator.next();
            // Shifts up each index at or above i to make room: from [2, 0, 1], add(1) first gives
            // [3, 0, 2], then the next line inserts 1 at position 1, giving [3, 1, 0, 2].
            if (index >= i) iterator.set(++index);
        }
        mList.add(i, i);
    }

    @Override
    public ArrangeMapImpl copy() {
        return new ArrangeMapImpl(new LinkedList<Integer>(mList));
    }

    @Override
    public int get(int i) {
        return mList.get(i);
    }

    @Override
    public void move(int i, int j) {
        Integer value = mList.remove(i);
        // j counts positions after the removal: from 0..6, move(1, 3) removes 1 and inserts it at
        // 3, giving [0, 2, 3, 1, 4, 5, 6].
        mList.add(j, value);
    }

    @Override
    @SuppressWarnings("boxing")
    public int remove(int i) {
        Integer remove = mList.get(i);
        ListIterator<Integer> iterator = mList.listIterator();
        Integer index;
        while (iterator.hasNext()) {
            index = iterator.next();
            // Closes the gap left by the removed index; the removed entry is not greater than
            // itself, so its original value is what gets returned.
            if (index > remove) iterator.set(--index);
        }
        return mList.remove(i);
    }

    @Override
    public void resetArrangement() {
        init(mList.size());
    }

    @Override
    public int size() {
        return mList.size();
    }
}
