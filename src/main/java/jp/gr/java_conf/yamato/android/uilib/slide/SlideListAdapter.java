/*
 * Wraps a list adapter that can rearrange its items so that a row of a SlideListView can be
 * dragged to a new place while a DragShadow follows the finger. Touch and scroll events go through
 * processMotion, which feeds a SlideTracker and turns its reported actions into item moves on the
 * wrapped adapter and into row height changes. While a row slides, getView and animateSlide give
 * the dragged row the neighbour's content and split one row's height between the two rows. A
 * caller starts with startSlide, feeds onMove and onScrolled, then calls waitForLayout, which runs
 * a timed SlideAnimation that commits or returns the move and resets all state. All drag state
 * lives in fields that startSlide and the animation's last frame reset together.
 */
package jp.gr.java_conf.yamato.android.uilib.slide;

import android.database.DataSetObserver;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import app.shadow.DragShadow;
import jp.gr.java_conf.yamato.android.uilib.adapter.Arrangeable;

/**
 * Move an item in a list view by dragging.
 */
public class SlideListAdapter implements ListAdapter {
    interface Callback {}

    // Marks a position that has not been set.
    private static final int INVALID_POSITION = -1073741824;

    private ListAdapter adapter;
    private SlideListView listView;
    private SlideTracker tracker;
    private SlideItemView anchorView;
    private DragShadow shadow;

    /**
     * Fraction of a row the swipe must have covered when the finger is released for the final
     * animation to commit a one-step move; below it the slide springs back.
     */
    private float threshold;

    /**
     * Position where the drag began, kept until the animation ends so the wrapped adapter can be
     * told both the start and the final position.
     */
    private int startPosition;
    /**
     * Data position of the row currently being slid, with header rows left out; it is cleared
     * after each finished step.
     */
    private int draggedPosition;
    /**
     * Position where the dragged item currently sits in the data; this row is hidden while no
     * slide is in progress.
     */
    private int hoverPosition;

    /**
     * Height of the first row slid during this drag; rows of any other height block the slide
     * layout.
     */
    private int firstRowHeight;

    /**
     * sliding is set from startSlide until the animation ends, finishing from waitForLayout until
     * then, and layoutBlocked makes updateSlideLayout a no-op and the final animation jump
     * straight to its end.
     */
    private boolean sliding;
    private boolean finishing;
    private boolean layoutBlocked;

    public SlideListAdapter(ListAdapter adapter, SlideListView listView, DragShadow shadow) {
        // Every later move and notification casts the adapter to Arrangeable, so it is checked
        // once here.
        if (!(adapter instanceof Arrangeable)) {
            throw new IllegalArgumentException("Adapter must be instance of Arranger");
        }
        threshold = 0.7f;

        this.adapter = adapter;
        this.listView = listView;
        this.tracker = new SlideTracker(listView, false);
        this.anchorView = null;
        this.shadow = shadow;

        startPosition = INVALID_POSITION;
        draggedPosition = INVALID_POSITION;
        hoverPosition = INVALID_POSITION;

        firstRowHeight = 0;

        sliding = false;
        finishing = false;
        layoutBlocked = false;
    }

    private void updateSlideLayout() {
        if (layoutBlocked) return;

        // Layout requests are blocked while the two rows are resized so that one layoutChildren
        // pass lays them out, rather than one pass per changed row.
        listView.setBlockLayoutRequests(true);
        animateSlide(draggedPosition, tracker.swipeDirection, tracker.totalSize, getSlideOffset());
        listView.layoutChildren();
        listView.setBlockLayoutRequests(false);
    }

    /**
     * Hands the touch point to the tracker, moves the shadow, then acts on the returned action
     * code; offset is the scroll amount passed in by onScrolled, and zero for plain moves.
     */
    private void processMotion(float touchX, float touchY, float eventX, float eventY, int offset) {
        int action = tracker.updateTouchWithOffset(touchX, touchY, eventX, eventY, offset);
        updateShadow(touchX, touchY);
        switch (action) {
        case 0: // motion
            // A ratio past one means the slide has covered the whole row, so the item is moved one
            // step in that direction before sliding goes on.
            if (tracker.swipeRatio > 1.0f) {
                finishSlide(1);
                break;
            } else if (tracker.swipeRatio < -1.0f) {
                finishSlide(-1);
                break;
            }
            updateSlideLayout();
            break;
        case 1: // start
            // Converts the touched child index to a data position; for example, first visible
            // position 5, one header and child index 3 give position 7.
            draggedPosition = listView.getFirstVisiblePosition() -
                    listView.getHeaderViewsCount() + tracker.childIndex;

            if (startPosition == INVALID_POSITION) {
                startPosition = draggedPosition;
                ((Arrangeable) adapter).notifyMoveStarted(startPosition);
            }

            if (firstRowHeight == 0) {
                firstRowHeight = tracker.fromChild.height;
            }

            // If the drag has moved on to another row, the item is moved from its last place to
            // this row so the data follows the finger.
            if (hoverPosition >= 0 && hoverPosition != draggedPosition) {
                ((Arrangeable) adapter).movePosition(hoverPosition, draggedPosition);
            }
            hoverPosition = draggedPosition;

            // Rows whose height differs from the first one would break the split of one row's
            // height between two rows, so layout is frozen for them.
            layoutBlocked = tracker.fromChild.height != firstRowHeight;
            updateSlideLayout();
            break;
        case 20: // finish
            finishSlide(0);
            break;
        case 11: // exit
            // Keeps a position for the final animation to aim at when the drag leaves before any
            // row was started.
            if (hoverPosition == INVALID_POSITION) {
                hoverPosition = listView.getFirstVisiblePosition() -
                        listView.getHeaderViewsCount() + tracker.childIndex;
            }
            anchorView = tracker.fromChild.view;
            finishSlide(0);
            break;
        case 10: // invalidate
            listView.invalidateViews();
            break;
        }
    }

    /**
     * Scrolls back to the position and pixel offset that saveScroll stored, again with layout
     * requests blocked for a single pass.
     */
    private void restoreScroll() {
        listView.setBlockLayoutRequests(true);
        listView.setSelectionFromTop(savedPosition, savedOffset);
        listView.layoutChildren();
        listView.setBlockLayoutRequests(false);
    }

    private int savedPosition;
    private int savedOffset;

    /**
     * Turns the scroll amount into a first visible position and top offset; for example, top 0,
     * scroll 30 and no padding give offset -30, and with a first row 100 high an offset of -120
     * becomes the next position at -20.
     */
    private void saveScroll(int offset) {
        int index  = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = v.getTop();
        int height = v.getHeight();
        offset = top - offset - listView.getPaddingTop();

        // The position is moved by one row only when the overshoot is at least a full row and the
        // slide is in direction 1.
        if (Math.abs(offset) >= height && tracker.swipeDirection == 1) {
            if (offset < 0) {
                index++;
                offset += height;
            } else {
                index--;
                offset -= height;
            }
        }

        savedPosition = index;
        savedOffset = offset;
    }

    /**
     * Puts every visible row back into its resting state after a step: bound to its own item,
     * bound mode 0, natural height, and only the hover row hidden.
     */
    private void updateChildViews() {
        int headCount = listView.getHeaderViewsCount();
        int firstPos = listView.getFirstVisiblePosition();

        for (int i = 0; i < listView.getChildCount(); i++) {
            View v = listView.getChildAt(i);
            // Header and footer rows are not SlideItemView wrappers and are skipped.
            if (!(v instanceof SlideItemView)) continue;

            SlideItemView view = (SlideItemView) v;
            int position = i - headCount + firstPos;
            bindItemView(view, position);
            view.setBoundMode(0);

            AbsListView.LayoutParams lp = toListLayoutParams(view.getLayoutParams());
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(lp);

            if (position == hoverPosition) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Gives a layout params object whose height can be set: a new one when the view has none, a
     * converted copy when it has another kind, or the same object.
     */
    private AbsListView.LayoutParams toListLayoutParams(ViewGroup.LayoutParams lp) {
        if (lp == null) {
            return new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        } else if (!(lp instanceof AbsListView.LayoutParams)) {
            return new AbsListView.LayoutParams(lp);
        }
        return (AbsListView.LayoutParams) lp;
    }

    /**
     * Direction 1 gives the shift as is, direction 2 gives it negated, and any other direction
     * gives zero.
     */
    private int getSlideOffset() {
        return tracker.swipeDirection == 1 ? tracker.shiftAmount :
            tracker.swipeDirection == 2 ? - tracker.shiftAmount : 0;
    }

    /**
     * The wrapper's current content is passed to the wrapped adapter as the view to reuse, and it
     * is replaced only when the adapter returns a different view.
     */
    private SlideItemView bindItemView(SlideItemView view, int position) {
        View oldView = view.getContentView();
        View newView = adapter.getView(position, oldView, view);
        if (newView != oldView) {
            view.setContentView(newView);
        }
        return view;
    }

    /**
     * Splits one row's height between the dragged row and its neighbour; for example, in direction
     * 1 with total size 120 and offset 30 the dragged row becomes 90 high and shows the next item,
     * and the next row becomes 30 high.
     */
    private void animateSlide(int dragged, int direction, int height, int offset) {
        if (direction == 0) return;

        int headCount = listView.getHeaderViewsCount();
        int firstPos = listView.getFirstVisiblePosition();

        int adjacent = direction == 1 ? dragged + 1 : dragged - 1;
        // There is no neighbour past either end of the list, so nothing is resized there.
        if (adjacent < 0 || adjacent >= adapter.getCount()) return;

        // A data position plus the header count minus the first visible position gives the child
        // index; rows off screen give null and are skipped.
        SlideItemView draggedView = (SlideItemView) listView.getChildAt(dragged + headCount - firstPos);
        if (draggedView != null) {
            bindItemView(draggedView, adjacent);
            AbsListView.LayoutParams lp = toListLayoutParams(draggedView.getLayoutParams());
            if (direction == 1 && draggedView.getBoundMode() != 2) {
                draggedView.setBoundMode(2);
            } else if (direction == 2 && draggedView.getBoundMode() != 1){
                draggedView.setBoundMode(1);
            }

            draggedView.setVisibility(View.VISIBLE);
            lp.height = height - offset;
            draggedView.setLayoutParams(lp);
        }

        // The neighbour row is reset and shows its own item, only its height changes.
        draggedView = (SlideItemView) listView.getChildAt(adjacent + headCount - firstPos);
        if (draggedView != null) {
            AbsListView.LayoutParams lp = toListLayoutParams(draggedView.getLayoutParams());
            draggedView.reset();
            draggedView.setVisibility(View.VISIBLE);
            lp.height = offset;
            draggedView.setLayoutParams(lp);
        }
    }

    /**
     * step is -1, 0 or 1; a nonzero step moves the item one place from the hover position if the
     * target stays inside the list, and any step ends the current row's slide while the drag
     * itself goes on.
     */
    private void finishSlide(int step) {
        if (step != 0) {
            int newPosition = hoverPosition + step;
            if (newPosition >= 0 && newPosition < adapter.getCount()) {
                hoverPosition = newPosition;
                ((Arrangeable) adapter).movePosition(draggedPosition, hoverPosition);
            }
        }

        draggedPosition = INVALID_POSITION;
        tracker.clearState();
        relayoutChildren();
    }

    /**
     * The shadow is attached to the source row on the first call that has one; after that it only
     * follows the given point.
     */
    private void updateShadow(float x, float y) {
        if (!shadow.isShowing()) {
            if (tracker.fromChild != null) {
                shadow.attachTo(tracker.fromChild.view, x, y);
            }
        } else {
            shadow.moveTo(x, y);
        }
    }

    private void relayoutChildren() {
        listView.setBlockLayoutRequests(true);
        updateChildViews();
        listView.layoutChildren();
        listView.setBlockLayoutRequests(false);
    }

    /**
     * Events are ignored unless a slide is in progress and the final animation has not begun.
     */
    public void onMove(float rawX, float rawY, float x, float y) {
        if (!isSliding() || finishing) return;

        processMotion(rawX, rawY, x, y, 0);
    }

    public void removeItem(int position) {
        ((Arrangeable) adapter).removeItem(position);
    }

    /**
     * After a nonzero scroll the list is pinned to its adjusted scroll place, and the last touch
     * point is replayed with the scroll amount so the slide follows the content under the finger.
     */
    public void onScrolled(int offset) {
        if (!isSliding() || finishing) return;

        if (offset != 0) {
            saveScroll(offset);
            restoreScroll();
            processMotion(tracker.touchX, tracker.touchY, tracker.eventX, tracker.eventY, offset);
        }
    }

    public void setCallback(Callback callback) {
    }

    /**
     * Has no effect while a slide or its final animation is still running; otherwise clears all
     * drag state from any earlier slide.
     */
    public void startSlide() {
        if (!isSliding() && !finishing) {
            tracker.initState();
            anchorView = null;

            sliding = true;
            finishing = false;
            layoutBlocked = false;

            startPosition = INVALID_POSITION;
            draggedPosition = INVALID_POSITION;
            hoverPosition = INVALID_POSITION;

            firstRowHeight = 0;
        }
    }

    /**
     * Setting finishing first stops onMove and onScrolled from changing state while waiting.
     */
    public void waitForLayout() {
        if (!sliding || finishing) return;

        finishing = true;
        // Re-posts itself while the list still has a layout pending, at most ten more times, then
        // starts the animation anyway so the slide always ends.
        listView.post(new Runnable() {
            int attempts = 10;
            @Override
            public void run() {
                if (attempts <= 0 || !listView.isLayoutRequested()) {
                    startAnimation();
                    return;
                }
                attempts--;
                listView.post(this);
            }
        });
    }

    /**
     * Runs once per posted frame: moves the two resized rows and the shadow toward their end state
     * over the duration, then on the last frame commits the move, tells the wrapped adapter, and
     * resets the whole drag state.
     */
    class SlideAnimation implements Runnable {
        private int startItem;
        private int direction;
        private int itemHeight;
        private int step;
        private long startTime;
        private long duration;

        private boolean animating;
        private boolean useShadow;

        private int[] shadowStart;
        private int[] shadowOffset;
        private int[] shadowTarget;

        private int baseOffset;
        private int distance;

        SlideAnimation(long duration) {
            this.duration = duration;
            initialize();
        }

        // Captures where the animation starts and where it ends.
        private void initialize() {
            animating = !layoutBlocked;
            startTime = SystemClock.uptimeMillis();
            startItem = hoverPosition;

            // Child index of the hover row, or -1 when no hover position was set.
            int start = startItem != INVALID_POSITION ?
                    startItem + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition() : -1;

            float[] shadowCurrentPos = shadow.getShadowCurrentPosition();
            float[] shadowOffPos = shadow.getShadowOffset();

            // The shadow's offset is taken out of its start point here and added back each frame,
            // so only the row's top-left corner is interpolated.
            shadowOffset = new int[] { (int)shadowOffPos[0], (int)shadowOffPos[1] };
            shadowStart = new int[] {
                    (int) (shadowCurrentPos[0] - shadowOffPos[0]),
                    (int) (shadowCurrentPos[1] - shadowOffPos[1]), };
            shadowTarget = new int[] { 0, 0 };

            boolean useShadowAnime = false;
            if (tracker.swiping) {
                useShadow = true;
                direction = tracker.swipeDirection;
                itemHeight = tracker.totalSize;

                View view = listView.getChildAt(start);
                int[] location = new int[] { 0, 0 };
                if (view != null) {
                    view.getLocationOnScreen(location);
                }

                if (direction == 2) {
                    location[1] += tracker.shiftAmount;
                }

                // For example, a ratio of 0.8 is at least the 0.7 threshold, so in direction 1 the
                // item moves one step and the distance covers the rest of the row plus the gap.
                float swipeRatio = Math.abs(tracker.swipeRatio);
                if (tracker.swipeDirection == 1) {
                    if (swipeRatio >= threshold) {
                        step = 1;
                        baseOffset = getSlideOffset();
                        distance = tracker.fromChild.height + tracker.gapSize - getSlideOffset();

                        shadowTarget[0] =  location[0];
                        shadowTarget[1] = location[1] + tracker.toChild.height + tracker.gapSize;
                    } else {
                        step = 0;
                        baseOffset = getSlideOffset();
                        // With no move the distance equals the current offset, so the offset
                        // shrinks back to zero over the animation.
                        distance =  getSlideOffset();

                        shadowTarget[0] =  location[0];
                        shadowTarget[1] =  location[1];
                    }
                    useShadowAnime = true;
                } else if (tracker.swipeDirection == 2) {
                    if (swipeRatio >= threshold) {
                        step = -1;
                        baseOffset = getSlideOffset();
                        distance = tracker.fromChild.height + tracker.gapSize - getSlideOffset();

                        if (view != null) {
                            shadowTarget[0] =  location[0];
                            shadowTarget[1] = location[1];
                        } else {
                            // When the hover row is off screen the row just before its child index
                            // is used as the target.
                            View next = listView.getChildAt(start - 1);
                            if (next != null) {
                                next.getLocationOnScreen(shadowTarget);
                            }
                        }
                    } else {
                        step = 0;
                        baseOffset = getSlideOffset();
                        distance =  getSlideOffset();

                        shadowTarget[0] =  location[0];
                        shadowTarget[1] = location[1] + tracker.toChild.height + tracker.gapSize;
                    }
                    useShadowAnime = true;
                }
            } else {
                useShadow = false;
                direction = 0;
                itemHeight = 0;
                step = 0;
                baseOffset = 0;
                distance = 0;
            }

            // Without a swipe the shadow goes back to the hover row, or to the row it left through
            // when there is no hover position.
            if (!useShadowAnime) {
                if (startItem != INVALID_POSITION) {
                    View view = listView.getChildAt(start);
                    int[] location = new int[] { 0, 0 };
                    if (view != null) {
                        view.getLocationOnScreen(location);
                    }
                    shadowTarget[0] =  location[0];
                    shadowTarget[1] =  location[1];
                } else if (anchorView != null) {
                    anchorView.getLocationOnScreen(shadowTarget);
                }
            }
        }

        @Override
        public void run() {
            // Elapsed time as a fraction of the duration; for example, 50 ms into a 200 ms run
            // gives 0.25.
            float t = 1.0f * (SystemClock.uptimeMillis() - startTime) / duration;
            // A blocked layout skips every frame, so the move is committed at once.
            if (!animating || t > 1.0f) {
                int newPosition = startItem;
                if (step != 0) {
                    newPosition += step;
                    if (newPosition >= 0 && newPosition < adapter.getCount()) {
                        ((Arrangeable) adapter).movePosition(startItem, newPosition);
                    }
                }
                // No finish is reported when no row was ever started, which matches the missing
                // start notice.
                if (startPosition != INVALID_POSITION) {
                    ((Arrangeable) adapter).notifyMoveFinished(startPosition, newPosition);
                }

                tracker.initState();
                anchorView = null;

                sliding = false;
                finishing = false;
                layoutBlocked = false;

                startPosition = INVALID_POSITION;
                draggedPosition = INVALID_POSITION;
                hoverPosition = INVALID_POSITION;

                firstRowHeight = 0;

                shadow.reset();
                listView.invalidateViews();
                return;
            }

            if (useShadow) {
                // With a step the offset grows from baseOffset by the distance; without one it
                // falls from baseOffset, reaching zero at t equal to one since the distance then
                // equals baseOffset.
                int offset = (int) (distance * t);
                if (step != 0) {
                    offset = baseOffset + offset;
                } else {
                    offset = baseOffset - offset;
                }
                animateSlide(startItem, direction, itemHeight, offset);
            }

            // Linear path from the shadow's start to its target; for example, start 100, target
            // 200 and t 0.25 give 125 before the offset is added.
            int x = shadowStart[0] + (int) (t * (shadowTarget[0] - shadowStart[0])) + shadowOffset[0];
            int y = shadowStart[1] + (int) (t * (shadowTarget[1] - shadowStart[1])) + shadowOffset[1];

            updateShadow(x, y);
            // Posts itself again for the next frame until the time runs out.
            listView.post(this);
        }
    }

    public void startAnimation() {
        // The final animation lasts 200 ms.
        listView.post(new SlideAnimation(200));
    }

    /**
     * The list-facing adapter methods other than getView pass straight to the wrapped adapter, so
     * counts, ids, view types and change notices are those of the wrapped data.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are cast to SlideItemView because every row this adapter returns is such
        // a wrapper.
        SlideItemView view = null;
        int adjacent = -1;
        // The neighbour that shares the dragged row's height is the next position in direction 1
        // and the previous one in direction 2.
        if (sliding && tracker.swipeDirection != 0) {
            adjacent = tracker.swipeDirection == 1 ? draggedPosition + 1 : draggedPosition - 1;
        }

        // The adjacent position, like the dragged one, has the headers left out, so it is checked
        // against the count of the wrapped adapter.
        if (sliding && position == draggedPosition &&
                adjacent >= 0 &&
                adjacent < adapter.getCount()) {
            // The dragged row shows the neighbour's content, matching what animateSlide binds, so
            // a layout pass during a slide keeps the same picture.
            if (convertView == null) {
                view = SlideItemView.wrap(adapter.getView(adjacent, null, null), true);
            } else {
                view = (SlideItemView) convertView;
                bindItemView(view, adjacent);
            }

            if (tracker.swipeDirection == 1 && view.getBoundMode() != 2) {
                view.setBoundMode(2);
            } else if (tracker.swipeDirection == 2 && view.getBoundMode() != 1){
                view.setBoundMode(1);
            }
        } else if (sliding && position == adjacent) {
            // The neighbour row is reset as in animateSlide; a recycled wrapper keeps whatever
            // content it had.
            if (convertView == null) {
                view = SlideItemView.wrap(adapter.getView(position, null, null), false);
            } else {
                view = (SlideItemView) convertView;
                view.reset();
            }
        } else {
            if (convertView == null) {
                view = SlideItemView.wrap(adapter.getView(position, null, null), true);
            } else {
                view = (SlideItemView) convertView;
                bindItemView(view, position);
            }
        }

        // The heights set below match animateSlide so a new layout pass keeps the current split of
        // the row.
        AbsListView.LayoutParams lp = toListLayoutParams(view.getLayoutParams());
        if (sliding) {
            // Between steps every row has its natural height and only the hover row is hidden.
            if (tracker.swipeDirection == 0) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                if (position == hoverPosition) {
                    view.setVisibility(View.INVISIBLE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                adjacent = tracker.swipeDirection == 1 ? draggedPosition + 1 : draggedPosition - 1;
                int offset = getSlideOffset();
                if (position == draggedPosition) {
                    lp.height = tracker.totalSize - offset;
                } else if (position == adjacent) {
                    lp.height = offset;
                } else {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                view.setVisibility(View.VISIBLE);
            }
        } else {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setVisibility(View.VISIBLE);
        }
        view.setLayoutParams(lp);

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    /**
     * Observers register with the wrapped adapter, so its change notices reach the list view
     * directly.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    public DragShadow getShadow() {
        return shadow;
    }

    public boolean isSliding() {
        return sliding;
    }
}
