/*
 * ListView whose width follows its widest attached child when the parent does not fix the width,
 * and which redraws its rows once scrolling stops after the visible range changed. An internal
 * scroll listener is installed at construction. It forwards every callback to the listener passed
 * to setOnScrollListener, so callers still receive scroll events.
 */
package jp.gr.java_conf.yamato.android.uilib.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * onMeasureで子の最大幅に合わせて横幅を決めるListView<br/>
 * スクロール停止時にViewを再描画する。
 *
 */
public class RepairWidthListView extends ListView {

	/** スクロール判定用リスナー */
	private AbsListView.OnScrollListener scrollListener = new OnScrollListener() {

		// Set when the first visible item or visible count changes, and cleared once a redraw is
		// posted at idle, so reaching idle without movement causes no redraw.
		private boolean changed = false;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			if (firstVisibleItem != RepairWidthListView.this.firstVisibleItem
					|| visibleItemCount != RepairWidthListView.this.visibleItemCount) {
				changed = true;
			}
			RepairWidthListView.this.firstVisibleItem = firstVisibleItem;
			RepairWidthListView.this.visibleItemCount = visibleItemCount;
			if (userScrollListener != null) {
				userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}

		@Override
		public void onScrollStateChanged(final AbsListView view, int scrollState) {
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && changed) {
				// invalidateViews is posted to run after the current scroll-state dispatch returns
				// instead of inside it.
				post(new Runnable() {

					@Override
					public void run() {
						invalidateViews();
					}
				});
				changed = false;
			}
			if (userScrollListener != null) {
				userScrollListener.onScrollStateChanged(view, scrollState);
			}
		}
	};

	/** リスナー保管庫 */
	private AbsListView.OnScrollListener userScrollListener;
	/** スクロール判定用リスナー参照 */
	private int firstVisibleItem;
	/** スクロール判定用リスナー参照 */
	private int visibleItemCount;

	public RepairWidthListView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initialize();
	}

	private void initialize() {
		firstVisibleItem = 0;
		visibleItemCount = 0;
		// super is called directly because this class's override only stores the listener and
		// would not install the hook.
		super.setOnScrollListener(scrollListener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);

		// Only attached children, the rows now on screen, are measured, so the width can change as
		// other rows scroll in; with no children the spec passes unchanged.
		int count = getChildCount();
		if (count > 0 && (widthMode == MeasureSpec.UNSPECIFIED || widthMode == MeasureSpec.AT_MOST)) {
			int width = 0;
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				child.measure(widthMeasureSpec, heightMeasureSpec);
				width = Math.max(child.getMeasuredWidth(), width);
			}
			width += getListPaddingLeft() + getListPaddingRight()
					+ getVerticalScrollbarWidth();

			// AT_MOSTで上限を超える場合も子の幅に合わせる
			if (widthMode == MeasureSpec.UNSPECIFIED || width > widthSize) {
				widthMeasureSpec = 
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * The listener is not handed to super, so the internal listener stays registered and forwards
	 * to this one; passing null stops forwarding.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// フックする為独自リスナーに保管
		userScrollListener = l;

	}
}
