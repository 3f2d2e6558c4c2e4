/*
 * Fits the edge auto-scroller to a ListView. It decides whether the list can move further in each
 * direction from its visible positions and child bounds. Each scroll step goes to a
 * SlideListAdapter instead of scrolling the list directly. The list is bound from parentView on
 * the first direction check, and its padding bounds are taken at that moment.
 */
package app.scroll;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import jp.gr.java_conf.yamato.android.uilib.slide.SlideListAdapter;

public class ListViewScroller extends ScreenPositionScroller {

    private ListView listView;
    private int listTopPadding;
    private int listBottomBound;

    private SlideListAdapter slideController;

    public ListViewScroller(View view, boolean horizontal, SlideListAdapter slideController) {
        super(view, horizontal);
        this.slideController = slideController;
    }

    /**
     * Binds once: later calls return early, so the top padding and bottom bound keep the list's
     * size at the first check even if it is later resized. Throws if the scroll parent is not a
     * ListView.
     */
    private void bindListView(ViewGroup parent) {
        if(listView != null){
            return;
        }
        if(!(parent instanceof ListView)){
            throw new IllegalArgumentException("Scroll Parent must be ListView");
        }
        listView = (ListView)parent;
        listTopPadding = listView.getPaddingTop();

        listBottomBound = listView.getHeight() - listView.getPaddingBottom();
    }

    @Override
    protected boolean canScrollBackward() {
        bindListView(parentView);
        int startVisibleItem = listView.getFirstVisiblePosition();
        if(startVisibleItem > 0){
            return true;
        }
        if(startVisibleItem == 0){
            View topItem = listView.getChildAt(0);
            if(topItem == null){
                return false;
            }
            // At position 0, backward scrolling is still possible when the first child sits partly
            // above the top padding, e.g. top -12 with padding 0.
            if(topItem.getTop() < listTopPadding){
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean canScrollForward() {
        bindListView(parentView);
        int count = listView.getCount();
        int endVisibleItem = listView.getLastVisiblePosition();
        // Forward is possible while items lie beyond the last visible one, or while the last
        // child's bottom extends past the bound above the bottom padding.
        if(endVisibleItem < count - 1){
            return true;
        }
        if(endVisibleItem == count - 1){
            View bottomItem = listView.getChildAt(listView.getChildCount()-1);
            if(bottomItem == null){
                return false;
            }
            if(bottomItem.getBottom() > listBottomBound){
                return true;
            }
        }
        return false;
    }

    @Override
    protected void scrollParent(int delta) {
        this.slideController.onScrolled(delta);
    }

}
