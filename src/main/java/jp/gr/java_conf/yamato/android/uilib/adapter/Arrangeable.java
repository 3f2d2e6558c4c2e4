package jp.gr.java_conf.yamato.android.uilib.adapter;

/**
 * Interface of arrangement to make list items removable.
 *
 * @param <T> type of data
 */
public interface Arrangeable<T> {
    /**
     * Interface for callback when list items are changed by arrangement.
     *
     * @param <T> type of data
     */
    interface ArrangeListener<T> {
        /**
         * Positions are display positions, before and after a move.
         */
        void onMoved(int position, int position2);
        void onMoveStarted(int position);
        void onMoveFinished(int position, int position2);
    }
    /**
     * Removes an item of the specified position.
     *
     * @param position	position of the item to be removed
     * @return	an object removed
     */
    T removeItem(int position);
    /**
     * Moves a position to another position.
     *
     * @param position
     * @param destination
     */
    void movePosition(int position, int destination);

    /**
     * Called when an item of specified position starts moving.
     *
     * @param position
     */
    void notifyMoveStarted(int position);

    /**
     * Called when moving of an item finished.
     *
     * @param first, the first position of dragged range
     * @param last, the last position of dragged range
     */
    void notifyMoveFinished(int first, int last);

}
